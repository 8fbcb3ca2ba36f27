package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: a status code, success when it is 0 or less.
 */
public final class Status implements Result {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
