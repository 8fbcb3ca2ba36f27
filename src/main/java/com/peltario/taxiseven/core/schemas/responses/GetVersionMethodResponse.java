/*
 * Response to the version query; Result holds the version string from the key version, and it is
 * null if the server omits that key.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;

public class GetVersionMethodResponse extends ServerResponseSchema<GetVersionMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("version")
        private String version;

        public String getVersion()
        {
            return this.version;
        }
    }
}
