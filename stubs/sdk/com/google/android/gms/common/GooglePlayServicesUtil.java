package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Google Play services' availability check. The stand-ins are always there, so the
 * check answers SUCCESS; no error is user-recoverable, so there is no error dialog either.
 */
public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Unlike Play services, which counts a missing service as recoverable.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** Like the real call for an error that is not user-recoverable: null. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return null;
    }

    private GooglePlayServicesUtil() {}
}
