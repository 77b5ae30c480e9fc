// Stand-in for com.google.firebase.storage.FileDownloadTask (Cloud Storage for Firebase client),
// made by StorageReference.getFile.
package com.google.firebase.storage;

public abstract class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
