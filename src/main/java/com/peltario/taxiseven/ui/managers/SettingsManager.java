package com.peltario.taxiseven.ui.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store of the app's settings in SharedPreferences; a value is read back as the type it
 * was stored with, and a missing key gives the default.
 */
public class SettingsManager {

	private static final String PREFERENCES_NAME = "settings";

	private static SharedPreferences sPreferences;

	/**
	 * Must run before any other method here: sPreferences is null until then, so a call before
	 * init throws NullPointerException.
	 */
	public static void init(Context context) {
		sPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getValue(String key, T defaultValue) {
		// The cast is unchecked: T must match the stored type, or a ClassCastException comes where
		// the caller uses the value.
		Object value = sPreferences.getAll().get(key);
		return value != null ? (T) value : defaultValue;
	}

	/**
	 * Integers and booleans keep their type, anything else is stored as its string; null removes
	 * the key.
	 */
	public static void setValue(String key, Object value) {
		if (value == null) {
			removeValue(key);
		} else if (value instanceof Integer) {
			sPreferences.edit().putInt(key, (Integer) value).apply();
		} else if (value instanceof Boolean) {
			sPreferences.edit().putBoolean(key, (Boolean) value).apply();
		} else {
			// Any other type, such as a Long, comes back from getValue as a String.
			sPreferences.edit().putString(key, value.toString()).apply();
		}
	}

	public static void removeValue(String key) {
		sPreferences.edit().remove(key).apply();
	}
}
