package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;

/**
 * An extra option of a tariff; its id is what OrderCreate.optionIds carries.
 */
public class Option extends Schema {
    /**
     * No setters, because options only come from the server inside Tariff.options.
     */
    @SerializedName("id")
    private Integer id;

    public Integer getId() {
        return id;
    }

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    /**
     * Number, since the JSON value may be whole or fractional. Callers convert it themselves.
     */
    @SerializedName("price")
    private Number price;

    public Number getPrice() {
        return price;
    }
}
