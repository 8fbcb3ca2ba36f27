/*
 * Names the two card kinds, with identifiers "master" and "visa", and maps an identifier string
 * back to its constant by exact comparison.
 */
package com.peltario.taxiseven.core.enumerations;

public enum PaymasterTokenCardType {
    MASTER("master"),
    VISA("visa");

    private final String mIdentifier;

    PaymasterTokenCardType(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Matching is exact and case-sensitive, so "VISA" or "mastercard" return null, as does a null
     * argument.
     */
    public static PaymasterTokenCardType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (PaymasterTokenCardType item : PaymasterTokenCardType.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
