/*
 * Checks that GCMManager stores the registration token in the ClientSettingsManager it is given,
 * so a manager built later on the same settings reports it as its push id.
 */
package com.dalvelia.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GCM registration keeps its token in the settings it is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMManagerTest {

    /** What the listener was told: the token, or "error". */
    private static String result(GCMManager manager) throws InterruptedException {
        // A one-slot array lets the anonymous listener hand back its result.
        final String[] got = new String[1];
        manager.initialize(new GCMManager.AuthenticationListener() {
            @Override
            public void onError(int resultCode, boolean isUserRecoverableError) {
                got[0] = "error";
            }

            @Override
            public void onSuccess(String registrationToken) {
                got[0] = registrationToken;
            }
        });
        // Polls up to 500 times, sleeping 10 ms and running the main looper each time, about five
        // seconds in all; if nothing came it returns null.
        for (int i = 0; got[0] == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return got[0];
    }

    @Test
    public void registersAndKeepsTheTokenInItsSettings() throws Exception {
        ClientSettingsManager settings = T7ClientApplication.getInstance().getSettings();
        String[] senders = {"100000000000"};
        // A manager on settings with no token yet has no push id.
        assertNull(new GCMManager(T7ClientApplication.getInstance(), settings, senders).getPushId());
        // The registration under test runs with a user id set.
        settings.setUserId(42);
        String token = result(new GCMManager(T7ClientApplication.getInstance(), settings, senders));
        // A null result from a timeout makes this line throw, failing the test.
        assertFalse(token.isEmpty() || token.equals("error"));
        assertEquals(token, settings.getGCMId());
        assertEquals("a later manager finds it there", token, new GCMManager(T7ClientApplication.getInstance(), settings, senders).getPushId());
    }
}
