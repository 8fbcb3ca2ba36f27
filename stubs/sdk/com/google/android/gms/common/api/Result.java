package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result: what a PendingResult hands over.
 */
public interface Result {
    Status getStatus();
}
