package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.PaymasterTokenCardType;

/**
 * A saved payment card as returned by the server. The card type is stored as its identifier
 * string.
 */
public class PaymasterTokenOutput extends Schema {
    /**
     * The id that DeletePaymasterTokenMethodRequest takes.
     */
    @SerializedName("id")
    private Integer id;

    public Integer getId() {
        return id;
    }

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    /**
     * "MM/yy", as the card form sends it.
     */
    @SerializedName("expireDate")
    private String expireDate;

    public String getExpireDate() {
        return expireDate;
    }

    /**
     * Kept as a string, so any card type value still parses. It is converted only when read.
     */
    @SerializedName("cardType")
    private String cardType;

    public PaymasterTokenCardType getCardType() {
        return PaymasterTokenCardType.fromIdentifier(cardType);
    }
}
