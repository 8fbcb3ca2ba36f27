package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services' GcmPubSub: subscribe() records the topic in the device's
 * preferences.
 */
public class GcmPubSub {
    private final SharedPreferences mPreferences;

    private GcmPubSub(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid appInstanceToken: " + token);
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9_.~%-]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<>(mPreferences.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        mPreferences.edit().putStringSet("topics", topics).commit();
    }
}
