package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: how many fixes and how precise. The fused
 * provider stand-in always answers with one fix.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setNumUpdates(int numUpdates) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
