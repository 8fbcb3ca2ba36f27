package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for Facebook's AppEventsLogger. With no analytics server it sends nothing.
 */
public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
