/*
 * Builds the StartPage by calling the language and book list parsers for the two required arrays
 * and the money parser for the optional balance. Each book list in turn parses its own items page,
 * so a fault anywhere in that tree fails the whole start page.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"content_languages": [..], "book_lists": [..], "balance": money, "username": ".."}; balance and
 * username come only for a signed-in account.
 */
public class JSONParserStartPage extends BaseJSONParser<StartPage> {

	private static final String CONTENT_LANGUAGES = "content_languages";
	private static final String BOOK_LISTS = "book_lists";
	private static final String BALANCE = "balance";
	private static final String USER_NAME = "username";

	@Override
	protected StartPage createFromJson(JSONObject object) throws JSONException {
		StartPage startPage = new StartPage();
		startPage.setContentLanguages(new JSONParserLanguage().getList(object.getString(CONTENT_LANGUAGES)));
		startPage.setStartPagesBookList(new JSONParserBookList().getList(object.getString(BOOK_LISTS)));
		// optString gives empty text when balance is missing. Money is parsed only when
		// validateJSONString returns non-null; otherwise the balance stays unset.
		String balance = StringUtils.validateJSONString(object.optString(BALANCE));
		if (balance != null) {
			startPage.setBalance(new JSONParserMoney().getObject(balance));
		}
		// The user name is set to whatever validateJSONString returns for the same
		// empty-when-missing text.
		startPage.setUserName(StringUtils.validateJSONString(object.optString(USER_NAME)));
		return startPage;
	}

	@Override
	protected JSONObject convertToJson(StartPage object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
