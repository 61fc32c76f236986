/*
 * Lazily creates one shared ImageLoader on the first call and returns that same loader after that.
 */
package com.cyvevo.bookland.util;

import com.android.volley.toolbox.ImageLoader;

/**
 * The one image loader (with its memory cache) the store screens share.
 */
public class ImageLoaderContainer {

	private static volatile ImageLoader imageLoader;

	public static ImageLoader getImageLoader() {
		if (imageLoader == null) {
			// The lock is taken only while the loader is unset; volatile makes the new loader
			// visible to other threads.
			synchronized (ImageLoaderContainer.class) {
				if (imageLoader == null) {
					imageLoader = new ImageLoader();
				}
			}
		}
		return imageLoader;
	}
}
