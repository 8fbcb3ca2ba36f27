/*
 * Checks that the registration service sends its GCM token over the app's LocalBroadcastManager
 * each time it handles an intent, that the token is not empty, and that two runs send the same
 * token.
 */
package com.peltario.taxiseven.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltario.taxiseven.T7ClientApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The registration service tells the app the GCM token it got.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void broadcastsTheTokenItGot() {
        final List<String> tokens = new ArrayList<>();
        // Registered before the service runs so both broadcasts are caught.
        LocalBroadcastManager.getInstance(T7ClientApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra(RegistrationIntentService.GCM_TOKEN));
            }
        }, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));

        RegistrationIntentService service = Robolectric.setupService(RegistrationIntentService.class);
        // onHandleIntent is called directly, twice, on the test thread instead of through a
        // started service.
        service.onHandleIntent(new Intent());
        service.onHandleIntent(new Intent());
        // Runs anything posted to the main looper, so broadcasts queued by
        // LocalBroadcastManager.sendBroadcast arrive before counting.
        shadowOf(getMainLooper()).idle();

        assertEquals(2, tokens.size());
        assertFalse(tokens.get(0).isEmpty());
        assertEquals("the device keeps its token", tokens.get(0), tokens.get(1));
    }
}
