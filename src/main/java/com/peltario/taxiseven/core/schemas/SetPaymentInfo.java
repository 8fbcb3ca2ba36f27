/*
 * Carries a payment choice: a payment type, a nullable paymaster token id and a bonus-points flag,
 * each bound to a JSON key through Gson's SerializedName. The type is held as its identifier
 * string and converted to and from PaymentType only in its accessors.
 */
package com.peltario.taxiseven.core.schemas;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.PaymentType;

public class SetPaymentInfo extends Schema
{
    /**
     * Raw identifier string, so the JSON carries plain text rather than an enum name.
     */
    @SerializedName("paymentType")
    private String paymentType;

    public PaymentType getPaymentType()
    {
        return PaymentType.fromIdentifier(paymentType);
    }

    public void setPaymentType(@NonNull PaymentType paymentType)
    {
        this.paymentType = paymentType.getIdentifier();
    }

    @SerializedName("paymasterTokenId")
    private Integer paymasterTokenId;

    public Integer getPaymasterTokenId()
    {
        return this.paymasterTokenId;
    }

    public void setPaymasterTokenId(Integer paymasterTokenId)
    {
        this.paymasterTokenId = paymasterTokenId;
    }

    @SerializedName("useBonusPoints")
    private Boolean useBonusPoints;

    public Boolean getUseBonusPoints()
    {
        return this.useBonusPoints;
    }

    public void setUseBonusPoints(Boolean useBonusPoints)
    {
        this.useBonusPoints = useBonusPoints;
    }
}
