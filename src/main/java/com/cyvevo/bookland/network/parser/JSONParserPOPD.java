/*
 * Reads the payment API URL and order id from a JSON reply into a PayOnlinePaymentData. Both keys
 * are required, so a missing one throws JSONException. Converting back is unsupported.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.PayOnlinePaymentData;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserPOPD extends BaseJSONParser<PayOnlinePaymentData> {
	
	private static final String API_URL = "api_url";
	private static final String OREDR_ID = "order_id";

	@Override
	protected PayOnlinePaymentData createFromJson(JSONObject object)
			throws JSONException {
		PayOnlinePaymentData paymentData = new PayOnlinePaymentData();
		paymentData.setApiUrl(object.getString(API_URL));
		paymentData.setOrderId(object.getString(OREDR_ID));
		return paymentData;
	}

	@Override
	protected JSONObject convertToJson(PayOnlinePaymentData object)
			throws JSONException {
		throw new UnsupportedOperationException();
	}

}
