/*
 * Walks the pull parser's events to the end of the document and turns each type start tag into one
 * MimeTypes entry. The parser is closed in every case, even when a tag is rejected.
 */
package com.cyvevo.books;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads &lt;type extension="epub" mimetype="application/epub+zip"/&gt; elements.
 */
public class MimeTypeParser {

	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();
		try {
			// Starting from getEventType instead of next() keeps a start tag the parser already
			// sits on from being skipped.
			for (int event = in.getEventType(); event != XmlPullParser.END_DOCUMENT; event = in.next()) {
				if (event == XmlPullParser.START_TAG && "type".equals(in.getName())) {
					String extension = in.getAttributeValue(null, "extension");
					String mimeType = in.getAttributeValue(null, "mimetype");
					// Both attributes are required. A missing one aborts the whole read with the
					// parser's position, and nothing is returned.
					if (extension == null || mimeType == null)
						throw new XmlPullParserException("type without extension or mimetype", in, null);
					mimeTypes.put(extension, mimeType);
				}
			}
		} finally {
			in.close();
		}
		return mimeTypes;
	}
}
