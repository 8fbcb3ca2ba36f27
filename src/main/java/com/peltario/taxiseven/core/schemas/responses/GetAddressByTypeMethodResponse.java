/*
 * Response to an address lookup by type; Result returns the addresses array as Gson built it, so
 * it can be null, empty or hold several entries.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.Address;

public class GetAddressByTypeMethodResponse extends ServerResponseSchema<GetAddressByTypeMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("addresses")
        private Address[] addresses;

        public Address[] getAddresses()
        {
            return this.addresses;
        }
    }
}
