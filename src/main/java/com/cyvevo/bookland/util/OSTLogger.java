/*
 * Thin wrappers over android.util.Log: the overloads without a tag log under the fixed tag, and
 * the rest pass the caller's tag through unchanged.
 */
package com.cyvevo.bookland.util;

import android.util.Log;

/**
 * The store's logger; messages without a tag go under "Bookland".
 */
public class OSTLogger {

	private static final String TAG = "Bookland";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}

	/**
	 * With two strings the first is the tag, not the message; to log under the fixed tag, pass a
	 * Throwable as the second argument.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
