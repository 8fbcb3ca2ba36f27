/*
 * Maps card type identifiers from PaymasterTokenCardType to the drawable icons for the card
 * brands.
 */
package com.peltario.taxiseven.utils;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PaymasterTokenCardType;

import java.util.HashMap;

@SuppressWarnings("serial")
public abstract class TypeCard {

	/**
	 * Double-brace initialization creates an anonymous HashMap subclass, which is why the serial
	 * warning is suppressed; an unlisted card type gives null from get.
	 */
	private static final HashMap<String, Integer> cardTypeResources = new HashMap<String, Integer>(){{
		put(PaymasterTokenCardType.MASTER.getIdentifier(), R.drawable.ic_card_mc);
		put(PaymasterTokenCardType.VISA.getIdentifier(), R.drawable.ic_card_visa);
	}};

	public static HashMap<String, Integer> getCardTypeResources() {
		return cardTypeResources;
	}
}
