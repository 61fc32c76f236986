/*
 * Loads a name-to-text table from the item elements of an XML resource and answers lookups. A miss
 * falls back to the source text or to null.
 */
package com.cyvevo.books;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * UI string translations read from &lt;item name="text"&gt;translation&lt;/item&gt; elements.
 */
public class Translations {

	private final Map<String, String> mTable = new HashMap<String, String>();

	public static Translations fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		Translations t = new Translations();
		try {
			for (int event = in.getEventType(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
				if (event == XmlPullParser.START_TAG && "item".equals(in.getName())) {
					String name = in.getAttributeValue(null, "name");
					// An item without a name aborts loading, and the finally block still closes
					// the parser.
					if (name == null)
						throw new XmlPullParserException("item without name", in, null);
					// nextText reads the element's text and leaves the parser on its end tag. A
					// name seen twice keeps the last text.
					t.mTable.put(name, in.nextText());
				}
			}
		} finally {
			in.close();
		}
		return t;
	}

	/**
	 * @return the translation, or text itself when there is none
	 */
	public String translate(String text) {
		String translation = mTable.get(text);
		// A miss returns the key itself, so callers always get displayable text; translate_raw
		// lets them tell a miss apart.
		return translation == null ? text : translation;
	}

	/**
	 * @return the translation, or null when there is none
	 */
	public String translate_raw(String text) {
		return mTable.get(text);
	}
}
