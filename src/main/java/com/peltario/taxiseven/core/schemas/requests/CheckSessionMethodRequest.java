package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request to check whether the session is still valid; the session may be null.
 */
public class CheckSessionMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    /**
     * Stored as given, null included. Nothing here checks the format.
     */
    public void setSession(String session)
    {
        this.session = session;
    }
}
