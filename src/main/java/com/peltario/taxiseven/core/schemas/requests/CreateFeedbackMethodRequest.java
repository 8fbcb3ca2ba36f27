package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request with the user's feedback text, not tied to an order.
 */
public class CreateFeedbackMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    /**
     * Sent as given. Empty text is not rejected here.
     */
    @SerializedName("text")
    private String text;

    public void setText(String text)
    {
        this.text = text;
    }
}
