package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request to start a registration by phone; it carries no session.
 */
public class RegisterMethodRequest extends RequestSchema
{
    /**
     * There is no session field, because a session does not exist before the SMS code is
     * confirmed.
     */
    @SerializedName("name")
    private String name;

    public void setName(String name)
    {
        this.name = name;
    }

    @SerializedName("phone")
    private String phone;

    public void setPhone(String phone)
    {
        this.phone = phone;
    }
}
