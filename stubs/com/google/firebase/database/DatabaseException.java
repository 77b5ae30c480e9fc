// Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database client),
// thrown when a snapshot cannot be turned into the class asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
