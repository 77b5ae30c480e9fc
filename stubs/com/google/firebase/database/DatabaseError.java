// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database client).
// The in-process tree refuses nothing, so it is never handed out by the stand-in itself.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
