package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request confirming a registration with the SMS code; it carries no session.
 */
public class ConfirmRegistrationMethodRequest extends RequestSchema
{
    /**
     * The phone the registration was started with.
     */
    @SerializedName("phone")
    private String phone;

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * Kept as a string, so leading zeros of the code survive.
     */
    @SerializedName("smsCode")
    private String smsCode;

    public void setSmsCode(String smsCode)
    {
        this.smsCode = smsCode;
    }
}
