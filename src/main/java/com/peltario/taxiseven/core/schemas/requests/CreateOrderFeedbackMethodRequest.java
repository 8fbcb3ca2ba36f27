/*
 * Body of the order feedback call: session, the order's id and free feedback text. Unlike
 * CreateFeedbackMethodRequest it names an order, and unlike SetOrderFeedbackMethodRequest it
 * carries no score.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request with the user's feedback text about an order.
 */
public class CreateOrderFeedbackMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("orderId")
    private Integer orderId;

    public void setOrderId(Integer orderId)
    {
        this.orderId = orderId;
    }

    @SerializedName("text")
    private String text;

    public void setText(String text)
    {
        this.text = text;
    }
}
