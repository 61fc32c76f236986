/*
 * Builds a BookList from a JSON object with a required title and a required items value, which is
 * handed as text to the items page parser; a missing key throws JSONException.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.BookList;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserBookList extends BaseJSONParser<BookList> {

	private static final String TITLE = "title";
	private static final String ITEMS = "items";

	@Override
	protected BookList createFromJson(JSONObject object) throws JSONException {
		BookList bookList = new BookList();
		bookList.setTitle(object.getString(TITLE));
		bookList.setItemsList(new JSONParserItemsPage().getObject(object.getString(ITEMS)));
		return bookList;
	}

	@Override
	protected JSONObject convertToJson(BookList object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
