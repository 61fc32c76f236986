/*
 * Reads a saved payment card's numeric id and label from a JSON object. A missing key or a
 * non-numeric id throws JSONException, and converting back is unsupported.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.PayOnlineCardInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserCard extends BaseJSONParser<PayOnlineCardInfo> {
	
	private static final String ID = "id";
	private static final String LABEL = "label";

	@Override
	protected PayOnlineCardInfo createFromJson(JSONObject object)
			throws JSONException {
		
		PayOnlineCardInfo payOnlineCardInfo = new PayOnlineCardInfo();
		payOnlineCardInfo.setId(object.getLong(ID));
		payOnlineCardInfo.setLabel(object.getString(LABEL));
		return payOnlineCardInfo;
	}

	@Override
	protected JSONObject convertToJson(PayOnlineCardInfo object)
			throws JSONException {
		throw new UnsupportedOperationException();
	}

}
