/*
 * Response to a location info request; Result carries the Address at that location and
 * availabilityMinutes as a boxed Integer.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.Address;

public class GetLocationInfoMethodResponse extends ServerResponseSchema<GetLocationInfoMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("address")
        private Address address;

        public Address getAddress()
        {
            return this.address;
        }

        /**
         * Boxed, so an absent key yields null rather than zero; unbox only after a null check.
         */
        @SerializedName("availabilityMinutes")
        private Integer availabilityMinutes;

        public Integer getAvailabilityMinutes()
        {
            return this.availabilityMinutes;
        }
    }
}
