package com.mobileapptracker;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MobileAppTracker (TUNE). With no tracking server it sends nothing: the one tracker,
 * there without any init, records what it is told. Safe to call from any thread.
 */
public class MobileAppTracker {
    private static final MobileAppTracker sInstance = new MobileAppTracker();

    private final List<String> mEvents = new ArrayList<>();
    private int mSessions;
    private boolean mExistingUser;
    private String mReferralSource;
    private String mGoogleAdvertisingId;
    private boolean mLimitAdTrackingEnabled;
    private String mAndroidId;

    private MobileAppTracker() {}

    public static MobileAppTracker getInstance() {
        return sInstance;
    }

    /** The package of the app that started the activity, if any. */
    public synchronized void setReferralSources(Activity activity) {
        mReferralSource = activity.getCallingPackage();
    }

    public synchronized void measureSession() {
        mSessions++;
    }

    public synchronized void measureEvent(String eventName) {
        mEvents.add(eventName);
    }

    public synchronized void setExistingUser(boolean existingUser) {
        mExistingUser = existingUser;
    }

    public synchronized void setGoogleAdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {
        mGoogleAdvertisingId = advertisingId;
        mLimitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public synchronized void setAndroidId(String androidId) {
        mAndroidId = androidId;
    }
}
