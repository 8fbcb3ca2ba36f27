/*
 * Maps address type keys to pairs of resource ids, with the label string at index 0 and the icon
 * drawable at index 1.
 */
package com.peltario.taxiseven.utils;

import com.peltario.taxiseven.R;

import java.util.HashMap;

@SuppressWarnings("serial")
public abstract class TypeAddressesHelper {

	private static final HashMap<String, Integer[]> typeAddressesResources = new HashMap<String, Integer[]>(){{
		put("HOME", new Integer[]{R.string.type_name_home, R.drawable.ic_type_home});
		put("WORK", new Integer[]{R.string.type_name_work, R.drawable.ic_type_business});
		put("DEFAULT", new Integer[]{R.string.type_name_default, R.drawable.ic_type_building});
	}};

	/**
	 * Returns the shared map itself rather than a copy, so a change made by one caller is seen by
	 * all callers.
	 */
	public static HashMap<String, Integer[]> getTypeAddressesResources() {
		return typeAddressesResources;
	}
}
