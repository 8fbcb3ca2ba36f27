package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request to cancel an order that is still searching for a driver.
 */
public class CancelNewOrderMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    /**
     * An order still searching. CancelOrderMethodRequest is the general cancel.
     */
    @SerializedName("orderId")
    private Integer orderId;

    public void setOrderId(Integer orderId)
    {
        this.orderId = orderId;
    }
}
