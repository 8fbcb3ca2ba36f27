/*
 * Response to a price query; Result offers a fixed price and a taximeter minimum and maximum, each
 * typed as Number so Gson accepts integer or decimal JSON values.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;

public class GetOrderPriceMethodResponse extends ServerResponseSchema<GetOrderPriceMethodResponse.Result>
{
    public static class Result extends Schema
    {
        /**
         * Each price may be null if its key is absent; check before calling doubleValue.
         */
        @SerializedName("fixedPrice")
        private Number fixedPrice;

        public Number getFixedPrice()
        {
            return this.fixedPrice;
        }

        @SerializedName("taximeterMaxPrice")
        private Number taximeterMaxPrice;

        public Number getTaximeterMaxPrice()
        {
            return this.taximeterMaxPrice;
        }

        @SerializedName("taximeterMinPrice")
        private Number taximeterMinPrice;

        public Number getTaximeterMinPrice()
        {
            return this.taximeterMinPrice;
        }
    }
}
