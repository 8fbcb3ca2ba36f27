/*
 * Carries a user's profile data as a Gson-mapped Schema, with each field tied to its JSON key by
 * @SerializedName. Gender is the one converted field: it is stored as an identifier string, turned
 * into a GenderType by the getter via fromIdentifier, and turned back by the setter via
 * getIdentifier. Every other field, including the birthday and promoAvailableTill strings, passes
 * through unchanged.
 */
package com.peltario.taxiseven.core.schemas;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.GenderType;

public class ProfileOutput extends Schema {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SerializedName("userPromoCode")
    private String userPromoCode;

    public String getUserPromoCode() {
        return userPromoCode;
    }

    public void setUserPromoCode(String userPromoCode) {
        this.userPromoCode = userPromoCode;
    }

    @SerializedName("phone")
    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @SerializedName("gender")
    private String gender;

    public GenderType getGender() {
        return GenderType.fromIdentifier(gender);
    }

    /**
     * The type must be non-null because getIdentifier is called on it; no setter path leads back
     * to null.
     */
    public void setGender(@NonNull GenderType type) {
        gender = type.getIdentifier();
    }

    @SerializedName("birthday")
    private String birthday;

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * bonusPoints and promoPoints are separate Integer counters; neither is derived from the other
     * here, and each is null when its key is absent.
     */
    @SerializedName("bonusPoints")
    private Integer bonusPoints;

    public Integer getBonusPoints() {
        return bonusPoints;
    }

    public void setBonusPoints(Integer bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

    @SerializedName("promoPoints")
    private Integer promoPoints;

    public Integer getPromoPoints() {
        return promoPoints;
    }

    public void setPromoPoints(Integer promoPoints) {
        this.promoPoints = promoPoints;
    }

    @SerializedName("promoAvailableTill")
    private String promoAvailableTill;

    public String getPromoAvailableTill() {
        return promoAvailableTill;
    }

    public void setPromoAvailableTill(String promoAvailableTill) {
        this.promoAvailableTill = promoAvailableTill;
    }

    /**
     * Returned as the stored array, not a copy.
     */
    @SerializedName("promoFreeRides")
    private PromoFreeRide[] promoFreeRides;

    public PromoFreeRide[] getPromoFreeRides() {
        return promoFreeRides;
    }

    public void setPromoFreeRides(PromoFreeRide[] promoFreeRides) {
        this.promoFreeRides = promoFreeRides;
    }
}
