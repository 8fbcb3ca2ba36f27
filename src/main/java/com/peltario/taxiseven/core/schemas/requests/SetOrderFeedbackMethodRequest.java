/*
 * Body of the rating call for an order: session, order id, an integer score and a comment, each
 * under its own key. The score and comment are sent as userScore and userFeedback, apart from the
 * plain text that CreateOrderFeedbackMethodRequest sends.
 */
package com.peltario.taxiseven.core.schemas.requests;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.RequestSchema;

/**
 * Request with the rating and comment of a completed order.
 */
public class SetOrderFeedbackMethodRequest extends RequestSchema
{
    @SerializedName("session")
    private String session;

    public void setSession(String session)
    {
        this.session = session;
    }

    @SerializedName("orderId")
    private Integer orderId;

    public void setOrderId(Integer orderId)
    {
        this.orderId = orderId;
    }

    /**
     * No range is checked here, so any Integer is passed through as given, and an unset score
     * stays null.
     */
    @SerializedName("userScore")
    private Integer userScore;

    public void setUserScore(Integer userScore)
    {
        this.userScore = userScore;
    }

    @SerializedName("userFeedback")
    private String userFeedback;

    public void setUserFeedback(String userFeedback)
    {
        this.userFeedback = userFeedback;
    }
}
