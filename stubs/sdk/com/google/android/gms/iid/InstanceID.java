package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID. With no push server, the token is made on the
 * device the first time one is asked for and kept in its preferences, so every later call
 * returns the same token.
 */
public final class InstanceID {
    private static InstanceID sInstance;

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /**
     * Same token for any entity and scope; Play services keys tokens by both.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token = mPreferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPreferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
