// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase client).
// The files live in memory for the whole process, like a server's, keyed by storage path.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    static final Map<String, byte[]> FILES = new HashMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
