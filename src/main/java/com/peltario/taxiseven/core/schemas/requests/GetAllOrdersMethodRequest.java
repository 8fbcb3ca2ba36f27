/*
 * Body of the paged order list call: session, offset and limit. Offset and limit are boxed
 * Integers, so one that is never set stays null instead of becoming 0.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request for one page of the user's orders.
 */
public class GetAllOrdersMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("offset")
    private Integer offset;

    public void setOffset(Integer offset)
    {
        this.offset = offset;
    }

    @SerializedName("limit")
    private Integer limit;

    public void setLimit(Integer limit)
    {
        this.limit = limit;
    }
}
