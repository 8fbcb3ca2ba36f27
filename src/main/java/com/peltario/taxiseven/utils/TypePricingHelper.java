/*
 * Maps pricing type identifiers, fixed and taximeter, to their label string resources.
 */
package com.peltario.taxiseven.utils;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PricingType;

import java.util.HashMap;

@SuppressWarnings("serial")
public abstract class TypePricingHelper {

	private static final HashMap<String, Integer> pricingTypeResources = new HashMap<String, Integer>(){{
		put(PricingType.FIXED.getIdentifier(), R.string.pricing_type_fixed);
		put(PricingType.TAXIMETER.getIdentifier(), R.string.pricing_type_taximeter);
	}};

	/**
	 * Hands out the single static map rather than a copy, so every caller shares and can change
	 * the same entries.
	 */
	public static HashMap<String, Integer> getPricingTypeResources() {
		return pricingTypeResources;
	}
}
