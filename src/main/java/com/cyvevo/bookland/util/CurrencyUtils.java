/*
 * Fixed lookup tables, filled once in the static block and keyed by upper-case code, for currency
 * display symbols and minimum top-up amounts.
 */
package com.cyvevo.bookland.util;

import java.util.HashMap;
import java.util.Map;

public class CurrencyUtils {

	private static final Map<String, String> SYMBOLS = new HashMap<String, String>();

	private static final Map<String, Double> MINIMUM_TOP_UP = new HashMap<String, Double>();

	private static final double DEFAULT_MINIMUM_TOP_UP = 1;

	static {
		SYMBOLS.put("USD", "$");
		SYMBOLS.put("EUR", "\u20ac");
		SYMBOLS.put("GBP", "\u00a3");
		SYMBOLS.put("RUB", "\u0440\u0443\u0431.");
		SYMBOLS.put("UAH", "\u0433\u0440\u043d.");
		SYMBOLS.put("RON", "lei");
		MINIMUM_TOP_UP.put("USD", 1d);
		MINIMUM_TOP_UP.put("EUR", 1d);
		MINIMUM_TOP_UP.put("GBP", 1d);
		MINIMUM_TOP_UP.put("RUB", 50d);
		MINIMUM_TOP_UP.put("UAH", 10d);
		MINIMUM_TOP_UP.put("RON", 5d);
	}

	/**
	 * The symbol of a known currency code, otherwise the code itself.
	 */
	public static String getCurrencySymbol(String currencyCode) {
		// The code is upper-cased for the lookup only, so "usd" finds the USD symbol while an
		// unknown "chf" comes back as "chf"; a null code throws NullPointerException.
		String symbol = SYMBOLS.get(currencyCode.toUpperCase());
		return symbol != null ? symbol : currencyCode;
	}

	/**
	 * The smallest top-up the payment service takes in that currency.
	 */
	public static double getMinimumTopUpUsercurrencyAmount(String currencyId) {
		Double minimum = MINIMUM_TOP_UP.get(currencyId.toUpperCase());
		// Unknown codes fall back to 1, so "RUB" gives 50 and "JPY" gives 1.
		return minimum != null ? minimum : DEFAULT_MINIMUM_TOP_UP;
	}
}
