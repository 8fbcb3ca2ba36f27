/*
 * Serializable record of a taxi order: its id plus start and end addresses and locations as
 * strings, held in public mutable fields.
 */
package com.peltario.taxiseven.utils;

import java.io.Serializable;

public class SravniTaxiOrder implements Serializable{

    public String orderId;
    public String addressFrom;
    public String addressTo;
    public String locationFrom;
    public String locationTo;
    public boolean isActive;

    /**
     * Every new order starts active; with no setter, isActive changes only through direct writes
     * to the field.
     */
    public SravniTaxiOrder(String orderId, String addressFrom, String addressTo, String locationFrom, String locationTo) {
        this.orderId = orderId;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.locationFrom = locationFrom;
        this.locationTo = locationTo;
        this.isActive = true;
    }

}
