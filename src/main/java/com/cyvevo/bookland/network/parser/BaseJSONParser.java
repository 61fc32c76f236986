/*
 * Base for the store's JSON parsers: a subclass supplies createFromJson for one JSON object, and
 * getObject and getList parse text and hand each object to it. Nested parsers call one another
 * through these methods, passing nested values on as text.
 */
package com.cyvevo.bookland.network.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns store JSON into models: one object from a JSON object text, a list from a JSON array text.
 */
public abstract class BaseJSONParser<T> {

	protected abstract T createFromJson(JSONObject object) throws JSONException;

	protected abstract JSONObject convertToJson(T object) throws JSONException;

	public T getObject(String json) throws JSONException {
		return createFromJson(new JSONObject(json));
	}

	/**
	 * An empty text (an absent optional key) gives an empty list.
	 */
	public List<T> getList(String jsonArray) throws JSONException {
		List<T> list = new ArrayList<T>();
		// Only empty text is special-cased. A null argument throws NullPointerException here, text
		// that is not a JSON array throws JSONException, and one bad element aborts the whole
		// list.
		if (jsonArray.length() == 0) {
			return list;
		}
		JSONArray array = new JSONArray(jsonArray);
		for (int i = 0; i < array.length(); i++) {
			list.add(createFromJson(array.getJSONObject(i)));
		}
		return list;
	}
}
