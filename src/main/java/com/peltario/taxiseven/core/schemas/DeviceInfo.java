/*
 * Write-only device description: each field is set through its setter and sent under its
 * @SerializedName key. There are no getters, so the client never reads it back, and any field left
 * unset stays null.
 */
package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;

/**
 * The device and its push token, sent after a login.
 */
public class DeviceInfo extends Schema {
    @SerializedName("appVersion")
    private String appVersion;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @SerializedName("pushId")
    private String pushId;

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    @SerializedName("bundle")
    private String bundle;

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    /**
     * Boxed Boolean, so an unset flag stays null instead of defaulting to false.
     */
    @SerializedName("isDebug")
    private Boolean isDebug;

    public void setIsDebug(Boolean isDebug) {
        this.isDebug = isDebug;
    }

    @SerializedName("platform")
    private String platform;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @SerializedName("osVersion")
    private String osVersion;

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
