// Stand-in for com.google.firebase.storage.UploadTask (Cloud Storage for Firebase client), made
// by StorageReference.putFile.
package com.google.firebase.storage;

public abstract class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
