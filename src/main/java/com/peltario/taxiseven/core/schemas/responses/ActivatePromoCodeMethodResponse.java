/*
 * Response to a promo code activation, whose Result holds a result string and the profile as
 * returned by the server. Both fields are filled by Gson from their keys and stay null when a key
 * is absent.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.ProfileOutput;

public class ActivatePromoCodeMethodResponse extends ServerResponseSchema<ActivatePromoCodeMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("result")
        private String result;

        public String getResult()
        {
            return this.result;
        }

        @SerializedName("profile")
        private ProfileOutput profile;

        public ProfileOutput getProfile()
        {
            return this.profile;
        }
    }
}
