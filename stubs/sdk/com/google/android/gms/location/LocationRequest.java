package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: how many fixes and how precise.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mNumUpdates = Integer.MAX_VALUE;
    private int mPriority = 102;

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
