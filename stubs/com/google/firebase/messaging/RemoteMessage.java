/*
 * Stand-in for the Google Play services / Firebase Cloud Messaging client, which needs Google Play
 * services on the device and FCM servers that these machines lack. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push message: its data is the text values of the bundle it was delivered in. */
public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            // Every String value becomes data, whereas FCM's class leaves out reserved keys such
            // as from and collapse_key.
            if (bundle.get(key) instanceof String) data.put(key, bundle.getString(key));
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
