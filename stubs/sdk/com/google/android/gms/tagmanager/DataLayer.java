package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Tag Manager's DataLayer. With no tag server it sends nothing: pushed events
 * are merged into its model, as the real data layer does before its tags fire.
 */
public final class DataLayer {
    public static final String EVENT_KEY = "event";

    private final Map<String, Object> mModel = new HashMap<>();

    DataLayer() {}

    /** A map of the alternating keys and values given. */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected even number of key-value pairs");
        }
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    public synchronized void pushEvent(String eventName, Map<String, Object> update) {
        mModel.putAll(update);
        mModel.put(EVENT_KEY, eventName);
    }
}
