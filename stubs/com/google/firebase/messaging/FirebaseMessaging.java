/*
 * Stand-in for the Google Play services / Firebase Cloud Messaging client, which needs Google Play
 * services on the device and FCM servers that these machines lack. Only the members the app calls.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Issues one random registration token that stays the same for the app's lifetime. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Always succeeds at once with a local random UUID, never a token issued by FCM.
     */
    public Task<String> getToken() {
        return new Task<>(token);
    }
}
