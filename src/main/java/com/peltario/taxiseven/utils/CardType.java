/*
 * Recognises Visa and Mastercard numbers by regular expression; detect returns the first constant
 * in declaration order whose pattern matches the whole string, or null.
 */
package com.peltario.taxiseven.utils;

import java.util.regex.Pattern;

public enum CardType {

    /**
     * 4 followed by 12 or 15 digits, so 13 or 16 in all; MASTER needs 51 to 55 followed by 14
     * digits. Spaces or dashes stop any match.
     */
    VISA("^4[0-9]{12}(?:[0-9]{3})?$"),
    MASTER("^5[1-5][0-9]{14}$");

    private Pattern pattern = null;

    CardType() {}

    CardType(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public static CardType detect(String cardNumber) {

        for (CardType cardType : CardType.values()) {
            if (null == cardType.pattern) continue;
            if (cardType.pattern.matcher(cardNumber).matches()) return cardType;
        }

        return null;
    }

}
