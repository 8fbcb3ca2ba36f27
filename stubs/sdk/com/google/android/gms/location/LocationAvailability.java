package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationAvailability.
 */
public final class LocationAvailability {
    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
