/*
 * Holds taximeter figures for an order as a Gson-mapped Schema: distance, time and three price
 * components, each a plain Integer field with a getter and a setter and no computation between
 * them.
 */
package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;

public class OrderTaximeterOutput extends Schema {
    /**
     * Holds whole units only, since an Integer cannot keep a fraction; a distance like 2.7 must
     * arrive already rounded.
     */
    @SerializedName("travelledDistanceKM")
    private Integer travelledDistanceKM;

    public Integer getTravelledDistanceKM() {
        return travelledDistanceKM;
    }

    public void setTravelledDistanceKM(Integer travelledDistanceKM) {
        this.travelledDistanceKM = travelledDistanceKM;
    }

    @SerializedName("travelledTimeMinutes")
    private Integer travelledTimeMinutes;

    public Integer getTravelledTimeMinutes() {
        return travelledTimeMinutes;
    }

    public void setTravelledTimeMinutes(Integer travelledTimeMinutes) {
        this.travelledTimeMinutes = travelledTimeMinutes;
    }

    /**
     * The prices here are Integers, unlike OrderOutput.price, which is a Number; nothing in this
     * class adds the three components into a total.
     */
    @SerializedName("priceByTime")
    private Integer priceByTime;

    public Integer getPriceByTime() {
        return priceByTime;
    }

    public void setPriceByTime(Integer priceByTime) {
        this.priceByTime = priceByTime;
    }

    @SerializedName("priceByDistance")
    private Integer priceByDistance;

    public Integer getPriceByDistance() {
        return priceByDistance;
    }

    public void setPriceByDistance(Integer priceByDistance) {
        this.priceByDistance = priceByDistance;
    }

    @SerializedName("priceByLanding")
    private Integer priceByLanding;

    public Integer getPriceByLanding() {
        return priceByLanding;
    }

    public void setPriceByLanding(Integer priceByLanding) {
        this.priceByLanding = priceByLanding;
    }
}
