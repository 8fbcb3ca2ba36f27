/*
 * Response returning the profile; Result holds the ProfileOutput read from the key profile, left
 * null by Gson when that key is missing.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.ProfileOutput;

public class GetProfileMethodResponse extends ServerResponseSchema<GetProfileMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("profile")
        private ProfileOutput profile;

        public ProfileOutput getProfile()
        {
            return this.profile;
        }
    }
}
