package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.schemas.OrderCreate;

/**
 * Request for the price of an order that is not created yet.
 */
public class GetOrderPriceMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    /**
     * An OrderCreate like the one CreateOrderMethodRequest sends. This request creates nothing.
     */
    @SerializedName("order")
    private OrderCreate order;

    public void setOrder(OrderCreate order)
    {
        this.order = order;
    }
}
