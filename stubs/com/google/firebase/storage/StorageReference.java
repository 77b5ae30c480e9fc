// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase client): a
// path in the in-memory file store of FirebaseStorage.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString;
        while (child.startsWith("/")) {
            child = child.substring(1);
        }
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Uploads the bytes of a file: Uri; they are stored here when the task completes.
     */
    public UploadTask putFile(final Uri uri) {
        UploadTask task = new UploadTask() {
            @Override
            TaskSnapshot work() throws Exception {
                byte[] bytes = Files.readAllBytes(new File(uri.getPath()).toPath());
                synchronized (FirebaseStorage.FILES) {
                    FirebaseStorage.FILES.put(path, bytes);
                }
                return new TaskSnapshot();
            }
        };
        task.start();
        return task;
    }

    /**
     * Downloads what is stored here into the file; fails when nothing is stored here.
     */
    public FileDownloadTask getFile(final File destinationFile) {
        FileDownloadTask task = new FileDownloadTask() {
            @Override
            TaskSnapshot work() throws Exception {
                byte[] bytes;
                synchronized (FirebaseStorage.FILES) {
                    bytes = FirebaseStorage.FILES.get(path);
                }
                if (bytes == null) {
                    throw notFound();
                }
                FileOutputStream out = new FileOutputStream(destinationFile);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                return new TaskSnapshot();
            }
        };
        task.start();
        return task;
    }

    /**
     * Removes what is stored here; the task fails when nothing is stored here.
     */
    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                byte[] removed;
                synchronized (FirebaseStorage.FILES) {
                    removed = FirebaseStorage.FILES.remove(path);
                }
                if (removed == null) {
                    source.setException(notFound());
                } else {
                    source.setResult(null);
                }
            }
        });
        return source.getTask();
    }

    private IOException notFound() {
        return new IOException("Object does not exist at location: /" + path);
    }
}
