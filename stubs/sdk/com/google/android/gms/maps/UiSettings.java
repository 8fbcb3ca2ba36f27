package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: the map's controls, here only the my-location button.
 */
public final class UiSettings {

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
