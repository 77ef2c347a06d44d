// Stand-in for Firebase Storage's StorageTask: work runs on its own thread, and its listeners are
// called on the main thread, after the listeners added right after the call are in place. A
// cancelled task calls none of them.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StorageTask<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    public interface OnProgressListener<T> {
        void onProgress(T snapshot);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super T>> progressListeners = new ArrayList<>();
    volatile boolean cancelled;

    /**
     * Unlike in Firebase, a listener added after the result is posted is never called.
     */
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        successListeners.add(listener);
        return this;
    }

    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        progressListeners.add(listener);
        return this;
    }

    /**
     * Always returns true; Firebase returns false for a task that has already finished.
     */
    public boolean cancel() {
        cancelled = true;
        return true;
    }

    void start(Callable<T> work) {
        new Thread(() -> {
            try {
                T result = work.call();
                post(() -> successListeners.forEach(l -> l.onSuccess(result)));
            } catch (Exception e) {
                post(() -> failureListeners.forEach(l -> l.onFailure(e)));
            }
        }).start();
    }

    void progress(T snapshot) {
        post(() -> progressListeners.forEach(l -> l.onProgress(snapshot)));
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!cancelled) r.run();
        });
    }
}
