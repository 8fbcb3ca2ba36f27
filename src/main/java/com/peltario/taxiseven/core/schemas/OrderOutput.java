/*
 * Models an order's state as a Gson-mapped Schema, with each field tied to its JSON key through
 * @SerializedName. Status, tariff, pricing and payment types travel as identifier strings. Their
 * getters turn them into enums via fromIdentifier, and their setters turn them back via
 * getIdentifier. Nested data such as driver, taximeter and paymaster info, history and addresses
 * is held in its own types and returned as stored references. Every field uses a wrapper or
 * reference type, so keys missing from the JSON leave null.
 */
package com.peltario.taxiseven.core.schemas;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.enumerations.TariffType;

public class OrderOutput extends Schema {
    @SerializedName("id")
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @SerializedName("clientId")
    private Integer clientId;

    public Integer getClientId() {
        return clientId;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    @SerializedName("number")
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SerializedName("commentary")
    private String commentary;

    public String getCommentary() {
        return commentary;
    }

    public void setCommentary(String commentary) {
        this.commentary = commentary;
    }

    /**
     * Holds the string exactly as it appears in the JSON; this class does no parsing, so format
     * checks fall to callers.
     */
    @SerializedName("departure")
    private String departure;

    public String getDeparture() {
        return departure;
    }

    public void setDeparture(String departure) {
        this.departure = departure;
    }

    /**
     * Stored as a String rather than a flag and never converted here, so callers interpret its
     * content.
     */
    @SerializedName("finished")
    private String finished;

    public String getFinished() {
        return finished;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    @SerializedName("addresses")
    private OrderAddress[] addresses;

    public OrderAddress[] getAddresses() {
        return addresses;
    }

    public void setAddresses(OrderAddress[] addresses) {
        this.addresses = addresses;
    }

    /**
     * Holds the array of history entries as received; the getter hands back that same array, so
     * sorting or editing it in place changes this object.
     */
    @SerializedName("history")
    private OrderHistoryItem[] history;

    public OrderHistoryItem[] getHistory() {
        return history;
    }

    public void setHistory(OrderHistoryItem[] history) {
        this.history = history;
    }

    /**
     * Holds the integer index as received; this class does not compare it with the length of
     * addresses.
     */
    @SerializedName("currentAddressIndex")
    private Integer currentAddressIndex;

    public Integer getCurrentAddressIndex() {
        return currentAddressIndex;
    }

    public void setCurrentAddressIndex(Integer currentAddressIndex) {
        this.currentAddressIndex = currentAddressIndex;
    }

    /**
     * Declared as Integer, so the JSON must carry a whole number here; with Gson's built-in
     * Integer handling, a fractional value such as 12.5 fails deserialization instead of being
     * rounded.
     */
    @SerializedName("distanceToNextPointMeters")
    private Integer distanceToNextPointMeters;

    public Integer getDistanceToNextPointMeters() {
        return distanceToNextPointMeters;
    }

    public void setDistanceToNextPointMeters(Integer distanceToNextPointMeters) {
        this.distanceToNextPointMeters = distanceToNextPointMeters;
    }

    @SerializedName("timeToNextPointMinutes")
    private Integer timeToNextPointMinutes;

    public Integer getTimeToNextPointMinutes() {
        return timeToNextPointMinutes;
    }

    public void setTimeToNextPointMinutes(Integer timeToNextPointMinutes) {
        this.timeToNextPointMinutes = timeToNextPointMinutes;
    }

    @SerializedName("driverInfo")
    private OrderDriverOutput driverInfo;

    public OrderDriverOutput getDriverInfo() {
        return driverInfo;
    }

    public void setDriverInfo(OrderDriverOutput driverInfo) {
        this.driverInfo = driverInfo;
    }

    @SerializedName("taximeterInfo")
    private OrderTaximeterOutput taximeterInfo;

    public OrderTaximeterOutput getTaximeterInfo() {
        return taximeterInfo;
    }

    public void setTaximeterInfo(OrderTaximeterOutput taximeterInfo) {
        this.taximeterInfo = taximeterInfo;
    }

    /**
     * Holds the status identifier string; getStatus converts it on every call, and setStatus needs
     * a non-null enum because it calls getIdentifier on it.
     */
    @SerializedName("status")
    private String status;

    public OrderStatus getStatus() {
        return OrderStatus.fromIdentifier(status);
    }

    public void setStatus(@NonNull OrderStatus status) {
        this.status = status.getIdentifier();
    }

    /**
     * Declared as Number rather than Integer so both whole and fractional JSON values, such as 150
     * or 149.5, are accepted; callers choose intValue or doubleValue to read it, and intValue on
     * 149.5 gives 149.
     */
    @SerializedName("price")
    private Number price;

    public Number getPrice() {
        return price;
    }

    public void setPrice(Number price) {
        this.price = price;
    }

    /**
     * Holds an amount as a Number, while useBonusPoints below is a Boolean; the two are stored
     * independently and either may be null.
     */
    @SerializedName("usedBonusPoints")
    private Number usedBonusPoints;

    public Number getUsedBonusPoints() {
        return usedBonusPoints;
    }

    public void setUsedBonusPoints(Number usedBonusPoints) {
        this.usedBonusPoints = usedBonusPoints;
    }

    @SerializedName("useBonusPoints")
    private Boolean useBonusPoints;

    public Boolean getUseBonusPoints() {
        return useBonusPoints;
    }

    public void setUseBonusPoints(Boolean useBonusPoints) {
        this.useBonusPoints = useBonusPoints;
    }

    @SerializedName("optionIds")
    private Integer[] optionIds;

    public Integer[] getOptionIds() {
        return optionIds;
    }

    public void setOptionIds(Integer[] optionIds) {
        this.optionIds = optionIds;
    }

    /**
     * Follows the same identifier-string pattern as status, repeated below for pricing and payment
     * types.
     */
    @SerializedName("tariffType")
    private String tariffType;

    public TariffType getTariffType() {
        return TariffType.fromIdentifier(tariffType);
    }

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

    @SerializedName("paymasterInfo")
    private PaymasterTokenOutput paymasterInfo;

    public PaymasterTokenOutput getPaymasterInfo() {
        return paymasterInfo;
    }

    public void setPaymasterInfo(PaymasterTokenOutput paymasterInfo) {
        this.paymasterInfo = paymasterInfo;
    }

    /**
     * Integer score with no range check here; whatever value the JSON carries, or null when the
     * key is absent, is stored as is.
     */
    @SerializedName("userScore")
    private Integer userScore;

    public Integer getUserScore() {
        return userScore;
    }

    public void setUserScore(Integer userScore) {
        this.userScore = userScore;
    }

    @SerializedName("userFeedback")
    private String userFeedback;

    public String getUserFeedback() {
        return userFeedback;
    }

    public void setUserFeedback(String userFeedback) {
        this.userFeedback = userFeedback;
    }

    /**
     * Whole seconds as an Integer; a key missing from the JSON gives null, which callers must tell
     * apart from 0.
     */
    @SerializedName("searchingForDriverSeconds")
    private Integer searchingForDriverSeconds;

    public Integer getSearchingForDriverSeconds() {
        return searchingForDriverSeconds;
    }

    public void setSearchingForDriverSeconds(Integer searchingForDriverSeconds) {
        this.searchingForDriverSeconds = searchingForDriverSeconds;
    }
}
