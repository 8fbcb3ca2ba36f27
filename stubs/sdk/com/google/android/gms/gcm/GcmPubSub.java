package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GcmPubSub. With no push server there is nothing to subscribe
 * to.
 */
public class GcmPubSub {

    private GcmPubSub() {}

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
    }
}
