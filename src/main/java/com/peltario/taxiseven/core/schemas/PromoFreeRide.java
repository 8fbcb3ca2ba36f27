package com.peltario.taxiseven.core.schemas;

import com.dalvelia.core.Schema;

/**
 * A free ride given by a promotion (ProfileOutput.promoFreeRides). Only the count is read.
 */
public class PromoFreeRide extends Schema {
}
