/*
 * Runs when the process starts, before its activities and services are created, and gives
 * ApplicationContainer its context before initGlobals runs.
 */
package com.cyvevo.reader;

import android.app.Application;

import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.books.GlobalUtils;

/**
 * The application of every process: sets up the globals (GlobalUtils.initGlobals) and the store's
 * ApplicationContainer.
 */
public class ReaderApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationContainer.setContext(this);
		GlobalUtils.initGlobals(this);
	}
}
