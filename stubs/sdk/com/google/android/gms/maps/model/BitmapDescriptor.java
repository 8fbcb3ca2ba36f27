package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor: a marker image.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {}
}
