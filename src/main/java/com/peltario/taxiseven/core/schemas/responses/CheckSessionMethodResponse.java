/*
 * Response to a session check; Result exposes sessionIsValid as a boxed Boolean, so callers must
 * handle null as well as true and false.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;

public class CheckSessionMethodResponse extends ServerResponseSchema<CheckSessionMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("sessionIsValid")
        private Boolean sessionIsValid;

        public Boolean getSessionIsValid()
        {
            return this.sessionIsValid;
        }
    }
}
