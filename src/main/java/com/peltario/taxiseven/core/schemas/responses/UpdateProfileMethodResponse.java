/*
 * Gson response schema for an update-profile call: its Result payload holds one serialized profile
 * field. A getter returns it, or null when the reply leaves it out.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.ProfileOutput;

public class UpdateProfileMethodResponse extends ServerResponseSchema<UpdateProfileMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("profile")
        private ProfileOutput profile;

        public ProfileOutput getProfile()
        {
            return profile;
        }
    }
}
