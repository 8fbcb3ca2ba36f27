/*
 * Builds display strings from Address values and compares two addresses. The builders differ in
 * whether street or name comes first and whether house number and porch are appended, and each
 * removes every occurrence of the literal city prefix "Санкт-Петербург, " from its result. All
 * methods but getGeneralAddressStringFromSchema and equalsAddresses read address fields without a
 * null check, so they need a non-null address.
 */
package com.peltario.taxiseven.utils;

import android.text.TextUtils;

import com.peltario.taxiseven.core.schemas.Address;

public abstract class AddressHelper {

    /**
     * Street if non-empty, otherwise name, otherwise an empty string.
     */
    public static String getStreetOrGeneralNameFromSchema(Address address) {
        StringBuilder addressBuilder = new StringBuilder();
        if (address.getStreet() != null && !address.getStreet().isEmpty())
            addressBuilder.append(String.format("%s", address.getStreet()));
        else {
            if (address.getName() != null && !address.getName().isEmpty()) {
                addressBuilder.append(address.getName());
            }
        }
        return addressBuilder.toString().replace("Санкт-Петербург, ", "");
    }

    /**
     * Never returns null: a missing or empty house number becomes an empty string.
     */
    public static String getHouseNumberFromSchema(Address address) {
        if (address.getHouseNumber() != null && !address.getHouseNumber().isEmpty())
            return address.getHouseNumber();
        return "";
    }

    /**
     * TextUtils.isEmpty covers both null and empty, so the result is never null.
     */
    public static String getNameAddressFromSchema(Address address) {
        String name = address.getName();
        return !TextUtils.isEmpty(name) ? name : "";
    }

    /**
     * Name first, then street; a null address yields an empty string instead of an exception.
     */
    public static String getGeneralAddressStringFromSchema(Address address) {
        StringBuilder addressBuilder = new StringBuilder();
        if (address != null && address.getName() != null && !address.getName().isEmpty()) {
            addressBuilder.append(address.getName());
        } else if(address != null && address.getStreet() != null && !address.getStreet().isEmpty()) {
            addressBuilder.append(String.format("%s", address.getStreet()));
        }
        return addressBuilder.toString().replace("Санкт-Петербург, ", "");
    }

    /**
     * House number is appended only after a street, and porch only after a house number. Street
     * "Main St", house "10" and porch "2" give "Main St, 10, подъезд 2"; without a house number
     * the porch is dropped and the result is "Main St".
     */
    public static String getStreetHousePorchOrGeneralNameFromSchema(Address address) {
        StringBuilder addressBuilder = new StringBuilder();
        if (address.getStreet() != null && !address.getStreet().isEmpty()) {
            addressBuilder.append(String.format("%s", address.getStreet()));
            if (address.getHouseNumber() != null && !address.getHouseNumber().isEmpty()) {
                addressBuilder.append(String.format(", %s", address.getHouseNumber()));
                if (address.getPorch() != null && !address.getPorch().isEmpty()) {
                    addressBuilder.append(String.format(", подъезд %s", address.getPorch()));
                }
            }
        } else if (address.getName() != null && !address.getName().isEmpty()) {
            addressBuilder.append(address.getName());
        }
        return addressBuilder.toString().replace("Санкт-Петербург, ", "");
    }

    /**
     * A non-empty name is returned alone; house and porch are appended only when the street is
     * used instead.
     */
    public static String getGeneralAddressStringHousePorchFromSchema(Address address) {
        StringBuilder addressBuilder = new StringBuilder();
        if (address.getName() != null && !address.getName().isEmpty()) {
            addressBuilder.append(address.getName());
        } else if (address.getStreet() != null && !address.getStreet().isEmpty()) {
                addressBuilder.append(String.format("%s", address.getStreet()));
            if (address.getHouseNumber() != null && !address.getHouseNumber().isEmpty()) {
                addressBuilder.append(String.format(", %s", address.getHouseNumber()));
                if (address.getPorch() != null && !address.getPorch().isEmpty()) {
                    addressBuilder.append(String.format(", подъезд %s", address.getPorch()));
                }
            }
        }
        return addressBuilder.toString().replace("Санкт-Петербург, ", "");
    }

    /**
     * Equal only when both are non-null, streets and house numbers match by equals, and both
     * points carry latitude and longitude with exactly equal double values. Any missing field
     * gives false, so two addresses with null streets never match, and names and porches are not
     * compared.
     */
    public static boolean equalsAddresses(Address addressA, Address addressB){
        if((addressA != null) && (addressB != null)){
            if(addressA.getStreet() != null && addressB.getStreet() != null){
                if (addressA.getStreet().equals(addressB.getStreet())){
                    if(addressA.getHouseNumber() != null && addressB.getHouseNumber() != null){
                        if(addressA.getHouseNumber().equals(addressB.getHouseNumber())){
                            if((addressA.getPoint() != null) && (addressA.getPoint().getLatitude() != null) && (addressA.getPoint().getLongitude() != null)
                            && (addressB.getPoint() != null) && (addressB.getPoint().getLatitude() != null) && (addressB.getPoint().getLongitude() != null)){
                                return ((addressA.getPoint().getLatitude().doubleValue() == addressB.getPoint().getLatitude().doubleValue())
                                    && (addressA.getPoint().getLongitude().doubleValue() == addressB.getPoint().getLongitude().doubleValue()));
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

}
