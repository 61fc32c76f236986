/*
 * Wraps android.util.Log. The message goes through String.format only when arguments are passed,
 * and is then forwarded under the tag at error, info or debug level.
 */
package com.cyvevo.books;

/**
 * Logger of the com.cyvevo.books packages. The message is a format string only when args are
 * given, so plain messages may contain '%'.
 */
public class Log {

	private static String format(String fmt, Object... args) {
		// An explicitly null args array also keeps fmt as it is, so a '%' in it is never parsed.
		return args == null || args.length == 0 ? fmt : String.format(fmt, args);
	}

	public static void e(String tag, String fmt, Object... args) {
		android.util.Log.e(tag, format(fmt, args));
	}

	public static void e(String tag, Throwable tr, String fmt, Object... args) {
		android.util.Log.e(tag, format(fmt, args), tr);
	}

	public static void i(String tag, String fmt, Object... args) {
		android.util.Log.i(tag, format(fmt, args));
	}

	public static void d(String tag, String fmt, Object... args) {
		android.util.Log.d(tag, format(fmt, args));
	}
}
