/*
 * Read-only view of the driver on an order, parsed from the server's JSON: name parts, phone, car
 * details and position. There are no setters, so the values change only when a new response is
 * parsed. Any key missing from the JSON leaves its field null.
 */
package com.peltario.taxiseven.core.schemas;

import com.google.gson.annotations.SerializedName;
import com.dalvelia.core.Schema;

/**
 * The driver and the car of an order, with the driver's live position.
 */
public class OrderDriverOutput extends Schema {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    @SerializedName("surname")
    private String surname;

    public String getSurname() {
        return surname;
    }

    @SerializedName("patronymic")
    private String patronymic;

    public String getPatronymic() {
        return patronymic;
    }

    @SerializedName("phoneNumber")
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @SerializedName("carModel")
    private String carModel;

    public String getCarModel() {
        return carModel;
    }

    @SerializedName("carColor")
    private String carColor;

    public String getCarColor() {
        return carColor;
    }

    @SerializedName("carNumber")
    private String carNumber;

    public String getCarNumber() {
        return carNumber;
    }

    /**
     * May be null when the server sends no position key, so read it with a null check before
     * taking its coordinates.
     */
    @SerializedName("position")
    private Point position;

    public Point getPosition() {
        return position;
    }
}
