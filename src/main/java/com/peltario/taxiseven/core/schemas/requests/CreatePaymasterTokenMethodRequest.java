/*
 * Body of the call that saves a payment card: the session string and a nested
 * PaymasterTokenCreate. That object holds the token, display name, expiry and card type and is
 * sent under the paymasterToken key.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;
import com.peltario.taxiseven.core.schemas.PaymasterTokenCreate;

/**
 * Request to save a payment card.
 */
public class CreatePaymasterTokenMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("paymasterToken")
    private PaymasterTokenCreate paymasterToken;

    public void setPaymasterToken(PaymasterTokenCreate paymasterToken)
    {
        this.paymasterToken = paymasterToken;
    }
}
