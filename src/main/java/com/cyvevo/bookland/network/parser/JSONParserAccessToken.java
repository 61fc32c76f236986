/*
 * Builds an access token from a server JSON reply that holds the token string and its lifetime in
 * seconds. Only reading is supported; converting back throws.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.AccessToken;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserAccessToken extends BaseJSONParser<AccessToken>{
	
	private static final String ACCESS_TOKEN = "access_token";
	private static final String EXPIRES_IN = "expires_in";

	@Override
	protected AccessToken createFromJson(JSONObject object) throws JSONException {
		AccessToken accessToken = new AccessToken();
		// Expiry is the current time in milliseconds plus the lifetime. For example, expires_in
		// 3600 gives now + 3,600,000 ms. The 1000L keeps the product in long arithmetic.
		long exparationDate = new Date().getTime() + object.getInt(EXPIRES_IN)*1000L;
		accessToken.setExparationDate(exparationDate);
		accessToken.setToken(object.getString(ACCESS_TOKEN));
		return accessToken;
	}
	
	@Override
	protected JSONObject convertToJson(AccessToken object)
			throws JSONException {
		throw new UnsupportedOperationException();
	}

	
}
