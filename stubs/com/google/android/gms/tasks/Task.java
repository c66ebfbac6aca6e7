/*
 * Stand-in for Play services tasks (com.google.android.gms.tasks), which can't be had here: a
 * result that the Firebase stand-ins complete, with listeners called on the main looper.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private boolean complete;
    private boolean successful;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    /** A task that completes on the main looper with the given outcome. */
    public static <T> Task<T> completed(T result, Exception failure) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.finish(result, failure));
        return task;
    }

    private void finish(T value, Exception failure) {
        complete = true;
        successful = failure == null;
        result = value;
        exception = failure;
        for (OnCompleteListener<T> listener : new ArrayList<>(listeners)) {
            listener.onComplete(this);
        }
        listeners.clear();
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Gives null on failure here, where the real Tasks API throws instead.
     */
    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        } else {
            listeners.add(listener);
        }
        return this;
    }

    /** The listener is dropped when the activity has finished by the time the task completes. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(task -> {
            // The real Tasks API drops this listener at the activity's onStop; this stub skips it
            // only once the activity is destroyed.
            if (!activity.isDestroyed()) {
                listener.onComplete(task);
            }
        });
    }
}
