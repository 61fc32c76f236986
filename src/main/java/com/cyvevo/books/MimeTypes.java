/*
 * Keeps two maps in step through put: extension to MIME type, matched case-insensitively, and MIME
 * type to its first extension, matched exactly.
 */
package com.cyvevo.books;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Table of file extensions (without the leading dot, e.g. "epub" or "fb2.zip") and their MIME
 * types, read from res/xml/mimetypes.xml by MimeTypeParser.
 */
public class MimeTypes {

	private final Map<String, String> mMimeTypes = new HashMap<String, String>();
	private final Map<String, String> mExtensions = new HashMap<String, String>();

	/**
	 * The first extension given for a MIME type is the one getExtension returns.
	 */
	void put(String extension, String mimeType) {
		// A fixed locale makes the lowercasing independent of the device language; e.g.
		// put("EPUB", t) lets getMimeType("Epub") return t.
		mMimeTypes.put(extension.toLowerCase(Locale.ENGLISH), mimeType);
		// The reverse map keeps the extension as given, not lowercased. A later entry for the same
		// MIME type leaves the first extension in place.
		if (!mExtensions.containsKey(mimeType))
			mExtensions.put(mimeType, extension);
	}

	/**
	 * @return the MIME type, or null for an unknown extension
	 */
	public String getMimeType(String extension) {
		return extension == null ? null : mMimeTypes.get(extension.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * @return the extension, or null for an unknown MIME type
	 */
	public String getExtension(String mimeType) {
		// An exact match, since MIME types are not case-folded here.
		return mExtensions.get(mimeType);
	}
}
