/*
 * Builds a Category from a JSON object: name is required, and path and items are optional.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Category;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"name", "path", "items": items page}; path and items are there only where the store lists
 * the category.
 */
public class JSONParserCategory extends BaseJSONParser<Category> {

	private static final String NAME = "name";
	private static final String PATH = "path";
	private static final String ITEMS = "items";

	@Override
	protected Category createFromJson(JSONObject object) throws JSONException {
		Category category = new Category();
		category.setName(object.getString(NAME));
		// The null fallback makes an absent path null rather than empty text.
		category.setPath(object.optString(PATH, null));
		// Without items the category keeps no items page; when items are present, the items page
		// parser's own required keys then apply.
		if (object.has(ITEMS)) {
			category.setItems(new JSONParserItemsPage().getObject(object.getString(ITEMS)));
		}
		return category;
	}

	@Override
	protected JSONObject convertToJson(Category object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
