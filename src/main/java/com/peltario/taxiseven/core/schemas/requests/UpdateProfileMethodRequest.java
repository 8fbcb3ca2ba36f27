/*
 * Holds the session and the profile changes for one update call, filled by setters and written by
 * Gson under the annotated keys.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.schemas.ProfileUpdate;

/**
 * Request to update the user's profile.
 */
public class UpdateProfileMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    /**
     * Sent as one nested object.
     */
    @SerializedName("profile")
    private ProfileUpdate profile;

    public void setProfile(ProfileUpdate profile)
    {
        this.profile = profile;
    }
}
