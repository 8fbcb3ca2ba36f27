/*
 * Request body for location info at a point, carrying a session string and a tariff type. Gson
 * maps each field by its SerializedName key, and the tariff type is kept as TariffType's
 * identifier string.
 */
package com.peltario.taxiseven.core.schemas.requests;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.schemas.Point;

public class GetLocationInfoMethodRequest extends RequestSchema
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
     * Stored as text; setTariffType needs a non-null enum, while getTariffType converts back
     * through fromIdentifier on each call.
     */
    @SerializedName("tariffType")
    private String tariffType;

    public TariffType getTariffType()
    {
        return TariffType.fromIdentifier(this.tariffType);
    }

    public void setTariffType(@NonNull TariffType tariffType)
    {
        this.tariffType = tariffType.getIdentifier();
    }
}
