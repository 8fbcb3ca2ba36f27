/*
 * Response listing all tariffs, pairing with the field-less tariffs request; Result holds a Tariff
 * array from the key tariffs, null when the key is absent.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.Tariff;

public class GetAllTariffsMethodResponse extends ServerResponseSchema<GetAllTariffsMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("tariffs")
        private Tariff[] tariffs;

        public Tariff[] getTariffs()
        {
            return this.tariffs;
        }
    }
}
