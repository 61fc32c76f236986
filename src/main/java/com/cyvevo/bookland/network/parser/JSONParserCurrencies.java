/*
 * Builds a CurrenciesResponse from the store's currency answer: every listed currency goes into
 * the rates list, and those not marked unpayable also go into the payable list. The user and
 * fallback currency ids are required text.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Currency;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"user_currency", "fallback_currency", "currencies": [{"id", "exchange_rate", "payable"}]}.
 */
public class JSONParserCurrencies extends BaseJSONParser<CurrenciesResponse> {

	private static final String USER_CURRENCY = "user_currency";
	private static final String FALLBACK_CURRENCY = "fallback_currency";
	private static final String CURRENCIES = "currencies";
	private static final String ID = "id";
	private static final String EXCHANGE_RATE = "exchange_rate";
	private static final String PAYABLE = "payable";

	@Override
	protected CurrenciesResponse createFromJson(JSONObject object) throws JSONException {
		List<Currency> payable = new ArrayList<Currency>();
		List<Currency> rates = new ArrayList<Currency>();
		JSONArray array = object.getJSONArray(CURRENCIES);
		for (int i = 0; i < array.length(); i++) {
			JSONObject jo = array.getJSONObject(i);
			// Each entry needs an id and a numeric exchange rate; otherwise the whole response
			// fails with JSONException.
			Currency currency = new Currency(jo.getString(ID), jo.getDouble(EXCHANGE_RATE));
			rates.add(currency);
			// A missing payable flag counts as payable, and both lists share the same Currency
			// object. Example: USD with no flag and RUB with payable false give rates [USD, RUB]
			// and payable [USD].
			if (jo.optBoolean(PAYABLE, true)) {
				payable.add(currency);
			}
		}
		return new CurrenciesResponse(object.getString(USER_CURRENCY), object.getString(FALLBACK_CURRENCY), payable, rates);
	}

	@Override
	protected JSONObject convertToJson(CurrenciesResponse object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
