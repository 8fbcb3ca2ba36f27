/*
 * Response to an address lookup by location; Result holds a single Address from the key address,
 * or null when the server omits that key.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.Address;

public class GetAddressByLocationMethodResponse extends ServerResponseSchema<GetAddressByLocationMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("address")
        private Address address;

        public Address getAddress()
        {
            return this.address;
        }
    }
}
