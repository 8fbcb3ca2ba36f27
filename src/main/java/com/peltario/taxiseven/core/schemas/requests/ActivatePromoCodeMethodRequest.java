/*
 * Body of the promo code activation call: the session string and the code the user typed, each
 * written under its @SerializedName key.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request to activate a promo code for the user.
 */
public class ActivatePromoCodeMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("promoCode")
    private String promoCode;

    public void setPromoCode(String promoCode)
    {
        this.promoCode = promoCode;
    }
}
