/*
 * Pairs each kind of geographic object with a string identifier and converts such a string back to
 * its constant. Every identifier is the constant name in lowercase, so STATION_PLATFORM is
 * "station_platform".
 */
package com.peltario.taxiseven.core.enumerations;

public enum GeoType {
    ANY ("any"),
    RECENT ("recent"),
    PROJECT ("project"),
    DISTRICT ("district"),
    HOUSE ("house"),
    CITY ("city"),
    SETTLEMENT ("settlement"),
    STATION ("station"),
    STATION_PLATFORM ("station_platform"),
    STREET ("street"),
    LIVING_AREA ("living_area"),
    PLACE ("place"),
    SIGHT ("sight"),
    CROSSROAD ("crossroad"),
    METRO ("metro"),
    AIRPORT ("airport");

    private final String mIdentifier;

    GeoType(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Does a linear, case-sensitive search over all sixteen constants. Null or unmatched input
     * yields null: "airport" yields AIRPORT, while "Airport" yields null.
     */
    public static GeoType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (GeoType item : GeoType.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
