package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: thrown by a service
 * that is not on this device (here the advertising id service).
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
}
