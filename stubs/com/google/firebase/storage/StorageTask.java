// Stand-in for com.google.firebase.storage.StorageTask (Cloud Storage for Firebase client): an
// upload or download whose work runs on the main thread when it gets its turn. A paused task
// holds its work back until it is resumed. Listeners are called on the main thread.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public abstract class StorageTask<TResult> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean paused;
    private boolean done;
    private TResult result;
    private Exception exception;

    StorageTask() {
    }

    abstract TResult work() throws Exception;

    void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paused || done) {
                    return;
                }
                try {
                    result = work();
                } catch (Exception e) {
                    exception = e;
                }
                done = true;
                for (OnSuccessListener<? super TResult> listener : successListeners) {
                    callSuccess(listener);
                }
                for (OnFailureListener listener : failureListeners) {
                    callFailure(listener);
                }
            }
        });
    }

    public StorageTask<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (done) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callSuccess(listener);
                }
            });
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public StorageTask<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (done) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callFailure(listener);
                }
            });
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    public boolean isInProgress() {
        return !done && !paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Holds the work back; false when the task is not in progress.
     */
    public boolean pause() {
        if (!isInProgress()) {
            return false;
        }
        paused = true;
        return true;
    }

    /**
     * Lets a paused task go on; false when it is not paused.
     */
    public boolean resume() {
        if (!paused) {
            return false;
        }
        paused = false;
        start();
        return true;
    }

    private void callSuccess(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
    }

    private void callFailure(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
    }
}
