package com.cyvevo.util;

import java.util.Locale;

public class Utils {

	/**
	 * The extension of the path's file name, lower case and without the dot ("epub" for
	 * "/a/b.Book.EPUB"), as mimetypes.xml keys it; "" when the name has none.
	 */
	public static String getFileExtension(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}
}
