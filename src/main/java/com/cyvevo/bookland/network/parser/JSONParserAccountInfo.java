/*
 * Reads the username, balance and deposit URL from a server JSON object. All three keys are
 * required, so a missing one throws JSONException. Converting back is unsupported.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserAccountInfo extends BaseJSONParser<AccountInfo>{

	private static final String USER_NAME = "username";
	private static final String BALANCE = "balance";
	private static final String DEPOSIT_URL = "deposit_url";

	
	
	@Override
	protected AccountInfo createFromJson(JSONObject object) throws JSONException {
		AccountInfo account = new AccountInfo();
		
		// The balance is a nested JSON value, passed in its string form to the money parser.
		account.setBalance(new JSONParserMoney().getObject(object.getString(BALANCE)));
		
		account.setDeposit_url(object.getString(DEPOSIT_URL));
		
		String userName = object.getString(USER_NAME);
		// Non-empty names go through StringUtils.removeDashFromNameEnd; empty names are stored
		// unchanged.
		if(!StringUtils.isEmptyOrNull(userName)){
			userName = StringUtils.removeDashFromNameEnd(userName);
		}
		account.setUsername(userName);
		
		
		return account;
	}

	
	@Override
	protected JSONObject convertToJson(AccountInfo object) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
