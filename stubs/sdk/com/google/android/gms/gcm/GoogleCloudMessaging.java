package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging: register() gives the device's
 * InstanceID token.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        // No server is reached, unlike GCM: InstanceID's local token ignores the sender ids.
        return InstanceID.getInstance(mContext).getToken(TextUtils.join(",", senderIds), INSTANCE_ID_SCOPE, null);
    }
}
