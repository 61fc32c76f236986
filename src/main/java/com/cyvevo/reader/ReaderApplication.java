package com.cyvevo.reader;

import android.app.Application;

import com.cyvevo.books.GlobalUtils;

/**
 * The application of every process: sets up the globals (GlobalUtils.initGlobals).
 */
public class ReaderApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalUtils.initGlobals(this);
	}
}
