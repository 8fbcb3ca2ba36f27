package com.dalvelia.core;

/**
 * Настройки приложения, которые нужны ядру (GCMManager).
 */
public interface Settings {

    String getGCMId();

    void setGCMId(String gcmId);

    Integer getVersionCode();

    /**
     * Integer rather than int, so callers must allow for null.
     */
    Integer getUserId();
}
