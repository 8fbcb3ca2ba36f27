/*
 * Lists the states an order can be in, each paired with an identifier equal to the constant name
 * in lowercase. fromIdentifier turns such an identifier back into a constant by scanning values().
 */
package com.peltario.taxiseven.core.enumerations;

public enum OrderStatus {
    UNKNOWN ("unknown"),
    POSTPONED("postponed"),
    SEARCHING_FOR_DRIVER("searching_for_driver"),
    DRIVER_IS_ON_WAY("driver_is_on_way"),
    DRIVER_IS_AWAITING("driver_is_awaiting"),
    TRAVELLING("travelling"),
    AWAITING_PAYMENT("awaiting_payment"),
    COMPLETED("completed"),
    CANCELED_BY_CLIENT("canceled_by_client"),
    CANCELED("canceled"),
    CANCELED_NO_DRIVER("canceled_no_driver");

    private final String mIdentifier;

    OrderStatus(String identifier) {
        this.mIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Unrecognized or null input returns null rather than UNKNOWN, so callers must handle null
     * themselves. For example "completed" gives COMPLETED, while "Completed" or "done" give null.
     */
    public static OrderStatus fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (OrderStatus item : OrderStatus.values()) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    }
}
