/*
 * Gives Java access to native cover rendering. The static block loads the native library once,
 * when the class is first used and before any generate or release call.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.GlobalUtils;

/**
 * Renders a book's cover through the viewer's native library.
 */
public class JniThumbnailGenerator {

	static {
		System.loadLibrary(GlobalUtils.LIB_PBBOOKVIEWER_JNI);
	}

	/** Encoded image bytes of about w x h for the book at path, or null when it can't be rendered. */
	public native byte[] generate(String path, int w, int h);

	/** Frees what the generator keeps between calls. */
	public native void release();
}
