/*
 * Stand-in for the Google Play services / Firebase Cloud Messaging client, which needs Google Play
 * services on the device and FCM servers that these machines lack. Only the members the app calls.
 */
package com.google.android.gms.tasks;

/** A finished task: it holds its result, and a listener hears of it at once. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    /**
     * A null result counts as failure here, unlike Play services, where a task can succeed with
     * null.
     */
    public boolean isSuccessful() {
        return result != null;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
