package com.mobileapptracker;

import android.app.Activity;

/**
 * Stand-in for MobileAppTracker (TUNE). With no tracking server it sends nothing: the one tracker
 * is there without any init and takes what it is told.
 */
public class MobileAppTracker {
    private static final MobileAppTracker sInstance = new MobileAppTracker();

    private MobileAppTracker() {}

    public static MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }

    /**
     * Empty body: unlike TUNE, no event is recorded or sent.
     */
    public void measureEvent(String eventName) {
    }

    public void setExistingUser(boolean existingUser) {
    }

    public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {
    }

    public void setAndroidId(String androidId) {
    }
}
