/*
 * Picks a free download file name by recursing through numbered suffixes until it reaches a path
 * that does not exist.
 */
package com.cyvevo.bookutils.activities.utils;

import java.io.File;

public class Util {

	/**
	 * The first of dir/name+ext (index 0), dir/name_1+ext, dir/name_2+ext, ... from startIndex on
	 * that does not exist yet. ext includes its dot.
	 */
	public static File generateUniqueDownloadFile(String dir, String name, String ext, int startIndex) {
		File file = new File(dir, startIndex == 0 ? name + ext : name + "_" + startIndex + ext);
		// If b.epub and b_1.epub exist in dir and startIndex is 0, this returns dir/b_2.epub.
		// Nothing is created, so the name is free only at the moment it is checked.
		return file.exists() ? generateUniqueDownloadFile(dir, name, ext, startIndex + 1) : file;
	}
}
