/*
 * Masks card expiry input as the user types, returning corrected MM/YY text for the current field
 * value, and converts server dates to the birthday display format. formatExpirationDate handles
 * lengths one to five and checks entered years against the month given by getCurrentExpDate. The
 * three SimpleDateFormat fields are static and shared by every call.
 */
package com.peltario.taxiseven.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ExpirationDateHelper {

    private static SimpleDateFormat sExpirationDateFormat = new SimpleDateFormat("MM/yyyy");

    public final static SimpleDateFormat BIRTHDAY_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    public final static SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Takes the whole field value after each edit. "5" becomes "05/", "13" becomes "1", "123"
     * becomes "12/3" before the year check, longer input is cut to five characters, and an empty
     * string comes back unchanged.
     */
    public static String formatExpirationDate(String s) {
        String inputString = s;
        String curYear;
        try {
            switch (inputString.length()) {
                case 1: {
                    int firstNumber = Integer.parseInt(inputString);
                    if (firstNumber >= 2) {
                        return "0" + inputString + "/";
                    } else {
                        return inputString;
                    }
                }
                case 2: {

                    int month = Integer.parseInt(inputString);
                    if (month <= 12 && month >= 1) {
                        return inputString + "/";
                    } else {
                        return inputString.substring(0, 1);
                    }
                }

                case 3: {

                    if (inputString.substring(2, 3).equalsIgnoreCase("/")) {
                        return inputString;
                    }
                    inputString = inputString.substring(0, 2) + "/" + inputString.substring(2, 3);
                }
                // the reformatted value goes through the year check below

                case 4: {
                    Calendar nowDate = getCurrentExpDate();
                    curYear = String.valueOf(nowDate.get(Calendar.YEAR));
                    int yearInt = Integer.parseInt(inputString.substring(3, 4));
                    // The first year digit may not be below the tens digit of the current year;
                    // when that digit is 2, "12/1" is cut to "12/" while "12/3" stays.
                    if (yearInt < Integer.parseInt(curYear.substring(2, 3))) {
                        return inputString.substring(0, 3);
                    } else {
                        return inputString;
                    }
                }

                case 5: {
                    Calendar nowDate = getCurrentExpDate();
                    curYear = String.valueOf(nowDate.get(Calendar.YEAR));
                    curYear = curYear.substring(0, 2);
                    // Inserting the current century between MM/ and YY matches the MM/yyyy format,
                    // so the parsed date is the first day of the entered month.
                    String fullDate = inputString.substring(0, 3) + curYear + inputString.substring(3, 5);
                    Date expirationDate = sExpirationDateFormat.parse(fullDate);
                    // The reference is the last day of the previous month, so the current month is
                    // accepted and any earlier month loses its final digit.
                    if (expirationDate.before(nowDate.getTime())) {
                        return inputString.substring(0, 4);
                    } else {
                        return inputString;
                    }

                }
            }
            if (inputString.length() > 5) {
                return inputString.substring(0, 5);
            }

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        } catch (NumberFormatException e) {
            // A non-digit where a digit is expected, as in "1/", is dropped like any rejected
            // character.
            return s.substring(0, s.length() - 1);
        }
        return inputString;
    }

    /**
     * Turns a yyyy-MM-dd string into dd.MM.yyyy; unparseable input gives an empty string.
     */
    public static String convertDate(String dateToParse) {
        String convertedDate = "";

        try {
            Date parsed = SERVER_DATE_FORMAT.parse(dateToParse);
            convertedDate = BIRTHDAY_DATE_FORMAT.format(parsed);
        } catch (ParseException ignored) {}

        return convertedDate;
    }

    /**
     * Day 0 rolls back, under the lenient Calendar default, to the last day of the previous month
     * at 00:00; seconds and milliseconds keep their current values.
     */
    private static Calendar getCurrentExpDate() {
        Calendar nowDate = Calendar.getInstance();
        nowDate.set(nowDate.get(Calendar.YEAR), nowDate.get(Calendar.MONTH), 0, 0, 0);
        return nowDate;
    }

}
