/*
 * Takes the part after the last slash, lower-cases it and returns what follows its last dot. A
 * name ending in .fb2.zip is the exception and counts as a single extension.
 */
package com.cyvevo.util;

import java.util.Locale;

public class Utils {

	/**
	 * The extension of the path's file name, lower case and without the dot ("epub" for
	 * "/a/b.Book.EPUB", "fb2.zip" for "b.fb2.zip"), as mimetypes.xml keys it; "" when it has none.
	 */
	public static String getFileExtension(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ENGLISH);
		int dot = name.endsWith(".fb2.zip") ? name.length() - ".fb2.zip".length() : name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
