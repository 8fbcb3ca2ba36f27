/*
 * Response to confirming a registration; Result carries the session string read from the key
 * session, which is null if the server omits it.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;

public class ConfirmRegistrationMethodResponse extends ServerResponseSchema<ConfirmRegistrationMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("session")
        private String session;

        public String getSession()
        {
            return this.session;
        }
    }
}
