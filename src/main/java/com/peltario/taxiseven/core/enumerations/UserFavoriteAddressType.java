/*
 * Tags a favorite address as default, home or work through a lowercase identifier, and maps the
 * identifier back to the constant.
 */
package com.peltario.taxiseven.core.enumerations;

public enum UserFavoriteAddressType {
    DEFAULT("default"),
    HOME("home"),
    WORK("work");

    private final String mIdentifier;

    UserFavoriteAddressType(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Null or unmatched input returns null, not DEFAULT. For example "home" gives HOME, while
     * "Home" gives null.
     */
    public static UserFavoriteAddressType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (UserFavoriteAddressType item : UserFavoriteAddressType.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
