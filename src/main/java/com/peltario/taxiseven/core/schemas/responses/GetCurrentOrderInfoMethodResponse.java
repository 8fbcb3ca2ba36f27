/*
 * Response with the current order's info; Result holds one OrderOutput from the key order, which
 * stays null if the server leaves the key out.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.OrderOutput;

public class GetCurrentOrderInfoMethodResponse extends ServerResponseSchema<GetCurrentOrderInfoMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("order")
        private OrderOutput order;

        public OrderOutput getOrder()
        {
            return this.order;
        }
    }
}
