package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;

/**
 * One stop of an order, the first one is the pickup.
 */
public class OrderAddress extends Schema {
    /**
     * An Address whose porch the client has already set.
     */
    @SerializedName("address")
    private Address address;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Only a setter, so the comment is sent with the order and never read here.
     */
    @SerializedName("commentary")
    private String commentary;

    public void setCommentary(String commentary) {
        this.commentary = commentary;
    }
}
