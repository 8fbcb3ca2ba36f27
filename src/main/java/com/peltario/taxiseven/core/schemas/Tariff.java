/*
 * Read-only tariff data parsed from the server. There are no setters, so each field holds what the
 * parsed JSON gave, or null when the key was absent.
 */
package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.TariffType;

/**
 * A tariff with its options. The type is stored as its identifier string and converted through
 * TariffType.
 */
public class Tariff extends Schema {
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
     * Kept as the raw string, so an unexpected value still parses; getType converts it on each
     * call.
     */
    @SerializedName("type")
    private String type;

    public TariffType getType() {
        return TariffType.fromIdentifier(type);
    }

    /**
     * Number, so both whole and fractional prices parse.
     */
    @SerializedName("landingPrice")
    private Number landingPrice;

    public Number getLandingPrice() {
        return landingPrice;
    }

    @SerializedName("options")
    private Option[] options;

    public Option[] getOptions() {
        return options;
    }
}
