/*
 * Response to an address search by query; Result holds an Address array from the key addresses,
 * which is null rather than empty when the key is missing.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.Address;

public class GetAddressByQueryMethodResponse extends ServerResponseSchema<GetAddressByQueryMethodResponse.Result>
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
