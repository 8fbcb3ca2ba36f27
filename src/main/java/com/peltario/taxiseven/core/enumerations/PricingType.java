/*
 * Pairs the two pricing modes with lowercase identifiers and converts an identifier back to its
 * constant.
 */
package com.peltario.taxiseven.core.enumerations;

public enum PricingType {
    FIXED("fixed"),
    TAXIMETER("taximeter");

    private final String mIdentifier;

    PricingType(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * The comparison is exact. "fixed" resolves to FIXED, but "FIXED", an unknown string or null
     * resolves to null.
     */
    public static PricingType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (PricingType item : PricingType.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
