/*
 * Chooses the message for a failed request: the server's status message when non-empty, else a
 * string resource picked by the CoreException type, else a generic error string when there is no
 * exception.
 */
package com.peltario.taxiseven.utils;

import android.content.Context;

import com.dalvelia.core.ServerResponseSchema;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;

public abstract class ErrorTextConstructor {

    public static String constructErrorTextFromResponse(Context context, ServerResponseSchema response, CoreException error) {
        String errorText = "";
        // A response without a status has no message.
        if (response != null && response.status != null)
            errorText = response.status.getErrorMessage();

        if (errorText.isEmpty()) {
            if (error != null) {
                // A type other than the three listed leaves errorText empty, so an empty string is
                // returned.
                switch (error.getType()) {
                    case SERVER_ERROR:
                        errorText = context.getString(R.string.invalid_data);
                        break;
                    case NETWORK_ERROR:
                        errorText = context.getString(R.string.network_error);
                        break;
                    case COMMON_ERROR:
                        errorText = context.getString(R.string.error);
                        break;
                }
            }
            else
                errorText = context.getString(R.string.error);
        }
        return errorText;
    }
}
