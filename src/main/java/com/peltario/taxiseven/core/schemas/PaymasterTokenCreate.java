package com.peltario.taxiseven.core.schemas;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.PaymasterTokenCardType;

/**
 * A payment card to save: the token of the card registration and what the client shows for it.
 */
public class PaymasterTokenCreate extends Schema {
    @SerializedName("token")
    private String token;

    public void setToken(String token) {
        this.token = token;
    }

    @SerializedName("name")
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * "MM/yy", the same form PaymasterTokenOutput reads back.
     */
    @SerializedName("expireDate")
    private String expireDate;

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Stays null unless setCardType has run.
     */
    @SerializedName("cardType")
    private String cardType;

    /**
     * Unlike the other enum setters, there is no null branch: a null type throws
     * NullPointerException.
     */
    public void setCardType(@NonNull PaymasterTokenCardType type) {
        cardType = type.getIdentifier();
    }
}
