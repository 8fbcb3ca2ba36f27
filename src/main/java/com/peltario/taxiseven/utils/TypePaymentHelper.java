/*
 * Maps payment type identifiers to label string resources. Only cash is listed, so any other
 * identifier gives null from get.
 */
package com.peltario.taxiseven.utils;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PaymentType;

import java.util.HashMap;

@SuppressWarnings("serial")
public abstract class TypePaymentHelper {

	private static final HashMap<String, Integer> paymentTypeResources = new HashMap<String, Integer>(){{
		put(PaymentType.CASH.getIdentifier(), R.string.payment_type_cash);
	}};

	public static HashMap<String, Integer> getPaymentTypeResources() {
		return paymentTypeResources;
	}
}
