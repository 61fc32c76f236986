/*
 * Immutable snapshot handed to StartPageStateListener instances; only code in the model package
 * can build one.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.models.StartPage;

/**
 * A snapshot of the start page's loading: its state code, and the start page once loaded or the
 * error once failed.
 */
public class StartPageState {

	/**
	 * StartPageModel compares these codes with ==. As it builds states, only STATE_LOADED carries
	 * a page and only STATE_ERROR carries an exception.
	 */
	public static final int STATE_NOT_LOADED = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED = 2;
	public static final int STATE_ERROR = 3;

	public interface StartPageStateListener {
		void onStateChanged(StartPageState state);
	}

	private final int state;
	private final StartPage startPage;
	private final Exception exception;

	StartPageState(int state, StartPage startPage, Exception exception) {
		this.state = state;
		this.startPage = startPage;
		this.exception = exception;
	}

	public int getState() {
		return state;
	}

	/**
	 * False for NOT_LOADED, LOADING and ERROR alike.
	 */
	public boolean isLoadedSuccessfully() {
		return state == STATE_LOADED;
	}

	public StartPage getStartPage() {
		return startPage;
	}

	public Exception getException() {
		return exception;
	}
}
