package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' PendingResult. The stand-ins have their result at once, so
 * the callback gets it on the main looper, after the call that sets it and within any time limit.
 */
public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback, long maxTime, TimeUnit timeUnit) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }
}
