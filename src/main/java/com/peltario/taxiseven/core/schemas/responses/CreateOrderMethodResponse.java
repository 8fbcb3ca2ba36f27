/*
 * Response to creating an order; Result holds the OrderOutput from the key order, which Gson
 * leaves null if the server sends no such key.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.OrderOutput;

public class CreateOrderMethodResponse extends ServerResponseSchema<CreateOrderMethodResponse.Result>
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
