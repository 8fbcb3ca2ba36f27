/*
 * Body of the device registration call: the session string and a nested DeviceInfo. The DeviceInfo
 * is sent as an object under the deviceInfo key with whichever of its fields were set.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.schemas.DeviceInfo;

/**
 * Request recording the device and its push token.
 */
public class SetDeviceInfoMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("deviceInfo")
    private DeviceInfo deviceInfo;

    public void setDeviceInfo(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }
}
