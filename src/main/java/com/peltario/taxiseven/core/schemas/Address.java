package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;

/**
 * An address found by the server. The client sets the porch itself and sends the address back
 * inside OrderAddress and FavoriteAddress.
 */
public class Address extends Schema {
    /**
     * The only server text field the client may overwrite, along with the porch.
     */
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * There is no setter, so street and house number only come from the server.
     */
    @SerializedName("street")
    private String street;

    public String getStreet() {
        return street;
    }

    @SerializedName("houseNumber")
    private String houseNumber;

    public String getHouseNumber() {
        return houseNumber;
    }

    @SerializedName("porch")
    private String porch;

    public String getPorch() {
        return porch;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    /**
     * Zero coordinates here mean no position, as Point describes.
     */
    @SerializedName("point")
    private Point point;

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }
}
