/*
 * Maps gender type identifiers, male, female and unknown, to their label string resources.
 */
package com.peltario.taxiseven.utils;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.GenderType;

import java.util.HashMap;

public class TypeSexHelper {

	private static final HashMap<String, Integer> sexTypeResources = new HashMap<String, Integer>(){{
		put(GenderType.MALE.getIdentifier(), R.string.fragment_sex_male);
		put(GenderType.FEMALE.getIdentifier(), R.string.fragment_sex_female);
		put(GenderType.UNKNOWN.getIdentifier(), R.string.fragment_sex_unknown);
	}};

	/**
	 * Returns the shared static map, so a put or remove by any caller affects every later lookup.
	 */
	public static HashMap<String, Integer> getSexTypeResources() {
		return sexTypeResources;
	}
}
