/*
 * Picks the first screen from GlobalUtils' initialization result: the primary store entry straight
 * away, doMigration on a worker thread, or an error text. The activity passes itself as the
 * progress callback, so migration messages arrive through onProgressMessage and are appended line
 * by line to a bare TextView. The views and mErrorShown are touched only on the main thread.
 */
package com.cyvevo.reader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;
import com.cyvevo.slidingmenu.SlidingMenuItem;

/**
 * The launcher. Opens the main screen when the globals are ready; runs the first-run set-up or
 * the migration off the main thread when initGlobals asked for it, showing each progress message;
 * shows the initialization error otherwise.
 */
public class StartActivity extends Activity implements GlobalUtils.InitProgressCallback {

	private TextView mMessages;
	/**
	 * Set once the migration has reported its own initialization error, so the final check does
	 * not print a second one.
	 */
	private boolean mErrorShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessages = new TextView(this);
		setContentView(mMessages);

		Throwable error = GlobalUtils.getInitializationError();
		if (error == null) {
			openMainScreen();
		} else if (error instanceof GlobalUtils.InitializationError
				&& (((GlobalUtils.InitializationError) error).reason == GlobalUtils.INIT_MSG_NEED_INITIALIZATION
				|| ((GlobalUtils.InitializationError) error).reason == GlobalUtils.INIT_MSG_NEED_MIGRATION)) {
			new Thread("migration") {
				@Override
				public void run() {
					GlobalUtils.doMigration(StartActivity.this);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The result is read again after doMigration, so a successful
							// migration goes on to the main screen.
							Throwable error = GlobalUtils.getInitializationError();
							if (error == null)
								openMainScreen();
							else if (!mErrorShown)
								showError(error);
						}
					});
				}
			}.start();
		} else {
			showError(error);
		}
	}

	@Override
	public void onProgressMessage(final int messageId, Object... args) {
		final String text = getString(messageId, args);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (messageId == R.string.init_msg_initialization_error)
					mErrorShown = true;
				show(text);
			}
		});
	}

	private void showError(Throwable error) {
		if (error instanceof GlobalUtils.InitializationError
				&& ((GlobalUtils.InitializationError) error).reason == GlobalUtils.INIT_MSG_NEED_SDCARD)
			show(getString(R.string.init_msg_need_sdcard));
		else
			show(getString(R.string.init_msg_initialization_error, error.toString()));
	}

	private void show(String text) {
		if (mMessages.length() > 0)
			mMessages.append("\n");
		mMessages.append(text);
	}

	private void openMainScreen() {
		startActivity(SlidingMenuItem.BOOK_STORE_PRIMARY.createIntent(this));
		// finish removes the launcher from the back stack, so Back from the store does not return
		// here.
		finish();
	}
}
