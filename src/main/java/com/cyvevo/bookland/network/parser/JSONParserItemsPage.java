/*
 * Builds an ItemsPage from a JSON object: the items array is read as text and parsed by the short
 * item parser, then the required total count is set.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.ItemsPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"total_count": n, "items": [short items]}; items that fail to parse are skipped.
 */
public class JSONParserItemsPage extends BaseJSONParser<ItemsPage> {

	private static final String TOTAL_COUNT = "total_count";
	private static final String ITEMS = "items";

	@Override
	protected ItemsPage createFromJson(JSONObject object) throws JSONException {
		ItemsPage page = new ItemsPage();
		// Any item that fails to parse makes getList throw, so the whole page fails; an empty
		// array gives an empty list.
		page.setItems(new JSONParserItemShort().getList(object.getString(ITEMS)));
		page.setTotalCount(object.getInt(TOTAL_COUNT));
		return page;
	}

	@Override
	protected JSONObject convertToJson(ItemsPage object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
