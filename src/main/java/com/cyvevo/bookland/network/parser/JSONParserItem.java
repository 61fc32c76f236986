/*
 * Parses a full item from JSON. The same object is first read by JSONParserItemShort, so every
 * short-item rule applies, including the need for at least one file with a known format. The short
 * item is then wrapped in an Item and the detail fields are added. Converting back is unsupported.
 */
package com.cyvevo.bookland.network.parser;

import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserItem extends BaseJSONParser<Item> {
	
	private static final String NUMBER_OF_PAGES = "number_of_pages";
	private static final String LANGUAGES = "languages";
	private static final String CATEGORIES = "categories";
	private static final String BITRATE = "bitrate";
	private static final String PUBLISHER = "publisher";
	private static final String SAMPLE = "sample";
	private static final String SELLABLE = "sellable";
	private static final String PICTURE_DETAILS = "picture_details";
	private static final String DESCRIPTION = "description";
	private static final String DURATION = "duration";
	private static final String ISBN = "isbn";
	private static final String LAST_MODIFICATION_DATE = "last_modification_date";
	private static final String PUBLICATION_YEAR = "publication_year";
	private static final String PUBLICATION_DATE = "publication_date";
	private static final String CYVEVO_DRM = "cyvevo_drm";

	@Override
	protected Item createFromJson(JSONObject jo) throws JSONException {
		Item item = new Item(new JSONParserItemShort().createFromJson(jo));
		// Missing optional values default to 0 for numbers, false for the flags and an empty
		// string for text.
		item.setBitrate(jo.optInt(BITRATE));
		item.setPagesNumber(jo.optInt(NUMBER_OF_PAGES));
		item.setCyvevoDRMprotected(jo.optBoolean(CYVEVO_DRM,false));
		// Languages is required, so getString throws if the key is absent. Categories is optional.
		item.setLanguages(new JSONParserLanguage().getList(jo.getString(LANGUAGES)));
		item.setCategories(new JSONParserCategory().getList(jo.optString(CATEGORIES)));
		item.setIsbn(jo.optString(ISBN));
		item.setSample(jo.optString(SAMPLE));
		item.setPublisher(jo.optString(PUBLISHER));
		item.setSellable(jo.optBoolean(SELLABLE,false));
		item.setDuration(jo.optInt(DURATION));
		item.setDescription(jo.optString(DESCRIPTION));
		item.setPictureBigUrl(jo.optString(PICTURE_DETAILS));
		
		// A blank picture value, or the literal text "null", is stored as null so that callers
		// test only for null.
		if(StringUtils.isBlank(item.getPictureBigUrl()) || item.getPictureBigUrl().equalsIgnoreCase("null") ){
			item.setPictureBigUrl(null);
		}
		// Dates are taken as raw long values, and a missing one becomes 0.
		item.setLastModified(jo.optLong(LAST_MODIFICATION_DATE));
		item.setPublicationYear(jo.optInt(PUBLICATION_YEAR));
		item.setPublicationDate(jo.optLong(PUBLICATION_DATE));
		return item;
	}
	
	@Override
	protected JSONObject convertToJson(Item object) throws JSONException {
		throw new UnsupportedOperationException();
	}
}
