/*
 * Builds a Language from a JSON object with a required id and an optional native name.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Language;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserLanguage extends BaseJSONParser<Language> {

	private static final String ID = "id";
	private static final String NATIVE_NAME = "native_name";

	@Override
	protected Language createFromJson(JSONObject object) throws JSONException {
		Language language = new Language();
		language.setId(object.getString(ID));
		// The fallback is the id, so {"id": "ro"} gives the native name "ro"; the id is required
		// either way.
		language.setNativeName(object.optString(NATIVE_NAME, object.getString(ID)));
		return language;
	}

	@Override
	protected JSONObject convertToJson(Language object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
