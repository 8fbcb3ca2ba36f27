/*
 * Body of the current order call. It sends only the session, with no order id, unlike
 * GetOrderInfoMethodRequest.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request for the user's current unfinished order.
 */
public class GetCurrentOrderInfoMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }
}
