/*
 * Body of the address-at-a-point call: the session string and a Point, sent as a nested object
 * with latitude and longitude keys. A coordinate that is never set stays null.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.schemas.Point;

/**
 * Request for the address at a point.
 */
public class GetAddressByLocationMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("point")
    private Point point;

    public void setPoint(Point point)
    {
        this.point = point;
    }
}
