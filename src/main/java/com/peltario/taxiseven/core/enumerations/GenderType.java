/*
 * Maps each gender constant to a lowercase string identifier and back. fromIdentifier scans
 * values() in declaration order and compares with case-sensitive String.equals.
 */
package com.peltario.taxiseven.core.enumerations;

public enum GenderType {
    UNKNOWN("unknown"),
    MALE("male"),
    FEMALE("female");

    private final String mIdentifier;

    GenderType(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Returns null, not UNKNOWN, for null or unmatched input. For example "male" gives MALE, while
     * "Male" gives null.
     */
    public static GenderType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (GenderType item : GenderType.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
