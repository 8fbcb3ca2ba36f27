/*
 * Response listing all orders; Result holds an OrderOutput array from the key orders, null if that
 * key is absent and empty if the server sends none.
 */
package com.peltario.taxiseven.core.schemas.responses;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.core.schemas.OrderOutput;

public class GetAllOrdersMethodResponse extends ServerResponseSchema<GetAllOrdersMethodResponse.Result>
{
    public static class Result extends Schema
    {
        @SerializedName("orders")
        private OrderOutput[] orders;

        public OrderOutput[] getOrders()
        {
            return this.orders;
        }
    }
}
