/*
 * Builds a Contributor from a JSON object, reading only its required name, so a missing name
 * throws JSONException; converting back always throws UnsupportedOperationException.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Contributor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserContributor extends BaseJSONParser<Contributor> {

	private static final String NAME = "name";

	@Override
	protected Contributor createFromJson(JSONObject object) throws JSONException {
		Contributor contributor = new Contributor();
		contributor.setName(object.getString(NAME));
		return contributor;
	}

	@Override
	protected JSONObject convertToJson(Contributor object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
