package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for Facebook's AppEventsLogger. With no analytics server it sends nothing; it records
 * whether the app was last activated or deactivated.
 */
public class AppEventsLogger {
    private static volatile boolean sActive;

    public static void activateApp(Context context) {
        sActive = true;
    }

    public static void deactivateApp(Context context) {
        sActive = false;
    }
}
