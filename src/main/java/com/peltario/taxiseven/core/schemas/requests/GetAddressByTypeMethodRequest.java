/*
 * Request body asking for addresses of a given geo type for a point, sent with a session string.
 * Gson maps each field to its JSON key, and the type travels as GeoType's identifier string.
 */
package com.peltario.taxiseven.core.schemas.requests;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.enumerations.GeoType;
import com.peltario.taxiseven.core.schemas.Point;

public class GetAddressByTypeMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public String getSession()
    {
        return this.session;
    }

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("point")
    private Point point;

    public Point getPoint()
    {
        return this.point;
    }

    public void setPoint(Point point)
    {
        this.point = point;
    }

    /**
     * Identifier string rather than the enum; getType rebuilds the GeoType from it on each call.
     */
    @SerializedName("type")
    private String type;

    public GeoType getType()
    {
        return GeoType.fromIdentifier(this.type);
    }

    public void setType(@NonNull GeoType type)
    {
        this.type = type.getIdentifier();
    }
}
