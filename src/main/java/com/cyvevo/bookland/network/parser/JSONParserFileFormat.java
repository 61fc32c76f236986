/*
 * Builds a FileFormat from a JSON object with an integer id and a short name, both required; an id
 * that cannot be read as a number throws JSONException.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.FileFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserFileFormat extends BaseJSONParser<FileFormat> {

	private static final String ID = "id";
	private static final String SHORT_NAME = "short_name";

	@Override
	protected FileFormat createFromJson(JSONObject object) throws JSONException {
		FileFormat format = new FileFormat();
		format.setIdentifier(object.getInt(ID));
		format.setShortName(object.getString(SHORT_NAME));
		return format;
	}

	@Override
	protected JSONObject convertToJson(FileFormat object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
