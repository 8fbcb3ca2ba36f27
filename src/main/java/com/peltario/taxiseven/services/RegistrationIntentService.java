/*
 * Fetches a messaging token from the instance-ID service on a worker thread, subscribes it to the
 * global topic and announces completion through a local broadcast. IntentService runs
 * onHandleIntent for one intent at a time off the main thread. The broadcast is sent even when
 * fetching fails, with an empty token in that case. getGCMToken does not read this result; it
 * returns the value kept in the application settings.
 */
package com.peltario.taxiseven.services;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;

import java.io.IOException;

public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";
    public static final String GCM_TOKEN = "gcmToken";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public RegistrationIntentService()
    {
        // The name passed to IntentService labels its worker thread.
        super(TAG);
    }

    /**
     * Reads the stored id from application settings; the freshly fetched token is only delivered
     * through the broadcast.
     */
    public static String getGCMToken()
    {
        return T7ClientApplication.getInstance().getSettings().getGCMId();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String token = "";
        try
        {
            // Инициализация GCM token
            synchronized (TAG)
            {
                InstanceID instanceID = InstanceID.getInstance(this);
                token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, "GCM Registration Token: " + token);
                subscribeTopics(token);
            }
        }
        catch (Exception e)
        {
            // Any failure leaves token as the empty string, which is still broadcast below.
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        // Receivers registered for REGISTRATION_COMPLETE get the token under the GCM_TOKEN extra;
        // an empty value means registration failed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        registrationComplete.putExtra(GCM_TOKEN, token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeTopics(String token) throws IOException
    {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        // Subscribes this device token to the global topic, so messages sent to that topic reach
        // the app.
        pubSub.subscribe(token, "/topics/global", null);
    }

}
