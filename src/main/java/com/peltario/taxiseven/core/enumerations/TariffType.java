/*
 * Lists eight tariff kinds, each with an identifier equal to its constant name in lowercase, and
 * resolves such an identifier back into a constant.
 */
package com.peltario.taxiseven.core.enumerations;

public enum TariffType {
    STANDARD("standard"),
    BUSINESS("business"),
    VIP("vip"),
    TOURING("touring"),
    MINIVAN("minivan"),
    BUS("bus"),
    SOBER("sober"),
    EVACUATOR("evacuator");

    private final String mIdentifier;

    TariffType(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Scans the constants in declaration order with case-sensitive equals. "vip" gives VIP, while
     * "VIP", null or an unknown tariff gives null, so callers must check the result.
     */
    public static TariffType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (TariffType item : TariffType.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
