/*
 * Pairs each of the three payment kinds with a lowercase identifier and resolves an identifier
 * back to a constant.
 */
package com.peltario.taxiseven.core.enumerations;

public enum PaymentType {
    CASHLESS("cashless"),
    CASH("cash"),
    PROMO("promo");

    private final String mIdentifier;

    PaymentType(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Returns the first constant whose identifier equals the argument exactly. Null, or any other
     * string such as "Cash", gives null.
     */
    public static PaymentType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (PaymentType item : PaymentType.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
