// Stand-in for the Google Analytics tracker: it only logs what would be sent.
package com.cyvevo.books;

public class GA_TrackerCommands {

	private static final String TAG = "GA_TrackerCommands";

	public static void initializeGa(boolean enabled) {
		Log.i(TAG, "initializeGa(%b)", enabled);
	}

	public static void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event %s / %s / %s / %s", category, action, label, value);
	}

	public static void sendTiming(String category, String name, String label, long time) {
		Log.i(TAG, "timing %s / %s / %s / %d", category, name, label, time);
	}
}
