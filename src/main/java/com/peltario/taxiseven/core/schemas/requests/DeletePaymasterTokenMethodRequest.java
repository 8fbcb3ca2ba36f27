/*
 * Body of the saved card delete call: the session string and the card id, which is the value
 * PaymasterTokenOutput.getId returns for a saved card.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request to delete a saved payment card by id.
 */
public class DeletePaymasterTokenMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("id")
    private Integer id;

    public void setId(Integer id)
    {
        this.id = id;
    }
}
