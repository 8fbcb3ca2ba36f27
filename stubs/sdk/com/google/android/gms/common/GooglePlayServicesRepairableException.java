package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesRepairableException, which the app
 * catches; no stand-in throws it.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
