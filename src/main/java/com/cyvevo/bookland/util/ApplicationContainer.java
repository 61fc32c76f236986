/*
 * Static holder filled by setContext. Until setContext is called both getters return null, and
 * AsyncTask posts its results through getHandler.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The application context and a main-thread handler for the store code; set once by the
 * Application at start.
 */
public class ApplicationContainer {

	private static volatile Context context;

	private static volatile Handler handler;

	public static void setContext(Context appContext) {
		// Keeping only the application context means the object passed in, such as an activity, is
		// not held.
		context = appContext.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
	}

	public static Context getContext() {
		return context;
	}

	public static Handler getHandler() {
		return handler;
	}
}
