/*
 * Stand-in for the Google Play services / Firebase Cloud Messaging client, which needs Google Play
 * services on the device and FCM servers that these machines lack. Only the members the app calls.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
