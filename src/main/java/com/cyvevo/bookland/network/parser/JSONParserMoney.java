/*
 * Builds a Money value from a JSON object with a numeric amount and a currency code, both
 * required; a missing key or a non-numeric amount throws JSONException.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Money;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserMoney extends BaseJSONParser<Money> {

	private static final String AMOUNT = "amount";
	private static final String CURRENCY = "currency";

	@Override
	protected Money createFromJson(JSONObject object) throws JSONException {
		return new Money(object.getDouble(AMOUNT), object.getString(CURRENCY));
	}

	@Override
	protected JSONObject convertToJson(Money object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
