/*
 * Holds the session, order id and new payment info for one payment-change call. The setters fill
 * the fields, and since the class has no getters, Gson reads the fields directly and writes them
 * to JSON under the names given in the annotations.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.schemas.SetPaymentInfo;

/**
 * Request to change how an order is paid.
 */
public class SetOrderPaymentTypeMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    /**
     * Boxed, so it stays null until set.
     */
    @SerializedName("orderId")
    private Integer orderId;

    public void setOrderId(Integer orderId)
    {
        this.orderId = orderId;
    }

    @SerializedName("paymentInfo")
    private SetPaymentInfo paymentInfo;

    public void setPaymentInfo(SetPaymentInfo paymentInfo)
    {
        this.paymentInfo = paymentInfo;
    }
}
