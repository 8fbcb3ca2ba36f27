package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;

/**
 * A point on the map. Zero coordinates are read by the client as "no position".
 */
public class Point extends Schema {
    /**
     * Boxed, so a missing coordinate is null. That differs from the zero that means no position.
     */
    @SerializedName("latitude")
    private Double latitude;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    @SerializedName("longitude")
    private Double longitude;

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
