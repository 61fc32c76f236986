/*
 * Picks a card-brand drawable from fixed ranges of the first two digits of a card number.
 */
package com.cyvevo.bookland.util;

import com.cyvevo.bookland.R;

public class CardUtils {

	/**
	 * The brand icon for a card number's first two digits: 4x Visa, 51-55 MasterCard, 50 and
	 * 56-69 Maestro, anything else a generic card.
	 */
	public static int getCardImageResource(int twoDigitPrefix) {
		// The ranges are checked in order and never overlap: 45 gives Visa, 53 MasterCard, 50 or
		// 63 Maestro, and 37 or 70 the generic icon.
		if (twoDigitPrefix >= 40 && twoDigitPrefix <= 49) {
			return R.drawable.store_card_visa;
		} else if (twoDigitPrefix >= 51 && twoDigitPrefix <= 55) {
			return R.drawable.store_card_mastercard;
		} else if (twoDigitPrefix == 50 || (twoDigitPrefix >= 56 && twoDigitPrefix <= 69)) {
			return R.drawable.store_card_maestro;
		}
		return R.drawable.store_card_other;
	}
}
