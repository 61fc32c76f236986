/*
 * Builds a ResponseStatus holding only the required status text; a missing key throws
 * JSONException, and converting back always throws UnsupportedOperationException.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserResponseStatus extends BaseJSONParser<ResponseStatus> {

	private static final String STATUS_TEXT = "status_text";

	@Override
	protected ResponseStatus createFromJson(JSONObject object) throws JSONException {
		ResponseStatus status = new ResponseStatus();
		status.setStatusText(object.getString(STATUS_TEXT));
		return status;
	}

	@Override
	protected JSONObject convertToJson(ResponseStatus object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
