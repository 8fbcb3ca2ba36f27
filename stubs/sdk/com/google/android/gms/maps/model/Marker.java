package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: a marker on the map.
 */
public final class Marker {

    public Marker(MarkerOptions options) {
    }
}
