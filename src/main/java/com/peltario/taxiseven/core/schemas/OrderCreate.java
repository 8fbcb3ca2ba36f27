/*
 * Holds the fields for creating an order as a Gson-mapped Schema, with each field tied by
 * @SerializedName to its JSON key. Tariff, pricing and payment types are kept as identifier
 * strings: setters store type.getIdentifier(), and getters rebuild the enum through fromIdentifier
 * on each call, so the JSON carries plain strings while callers see enums. The other fields use
 * wrapper types or arrays, so a value that was never set stays null rather than 0 or false.
 */
package com.peltario.taxiseven.core.schemas;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.enumerations.TariffType;

public class OrderCreate extends Schema {
    /**
     * Holds the raw identifier string; read it through getTariffType, which converts it on every
     * call rather than caching an enum.
     */
    @SerializedName("tariffType")
    private String tariffType;

    public TariffType getTariffType() {
        return TariffType.fromIdentifier(tariffType);
    }

    /**
     * The type must not be null, since getIdentifier is called on it, and no setter clears the
     * field back to null.
     */
    public void setTariffType(@NonNull TariffType type) {
        tariffType = type.getIdentifier();
    }

    @SerializedName("pricingType")
    private String pricingType;

    public PricingType getPricingType() {
        return PricingType.fromIdentifier(pricingType);
    }

    public void setPricingType(@NonNull PricingType type) {
        pricingType = type.getIdentifier();
    }

    @SerializedName("paymentType")
    private String paymentType;

    public PaymentType getPaymentType() {
        return PaymentType.fromIdentifier(paymentType);
    }

    public void setPaymentType(@NonNull PaymentType type) {
        paymentType = type.getIdentifier();
    }

    @SerializedName("optionIds")
    private Integer[] optionIds;

    /**
     * Returns the stored array itself, not a copy, so edits made by the caller change this object.
     */
    public Integer[] getOptionIds() {
        return optionIds;
    }

    public void setOptionIds(Integer[] optionIds) {
        this.optionIds = optionIds;
    }

    @SerializedName("departure")
    private String departure;

    public String getDeparture() {
        return departure;
    }

    public void setDeparture(String departure) {
        this.departure = departure;
    }

    @SerializedName("addresses")
    private OrderAddress[] addresses;

    public OrderAddress[] getAddresses() {
        return addresses;
    }

    public void setAddresses(OrderAddress[] addresses) {
        this.addresses = addresses;
    }

    @SerializedName("paymasterTokenId")
    private Integer paymasterTokenId;

    public Integer getPaymasterTokenId() {
        return paymasterTokenId;
    }

    public void setPaymasterTokenId(Integer paymasterTokenId) {
        this.paymasterTokenId = paymasterTokenId;
    }

    @SerializedName("commentary")
    private String commentary;

    public String getCommentary() {
        return commentary;
    }

    public void setCommentary(String commentary) {
        this.commentary = commentary;
    }

    @SerializedName("useBonusPoints")
    private Boolean useBonusPoints;

    public Boolean getUseBonusPoints() {
        return useBonusPoints;
    }

    public void setUseBonusPoints(Boolean useBonusPoints) {
        this.useBonusPoints = useBonusPoints;
    }

    @SerializedName("OID")
    private Integer OID;

    public Integer getOID() {
        return OID;
    }

    public void setOID(Integer OID) {
        this.OID = OID;
    }
}
