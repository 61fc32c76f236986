/*
 * Drives the store screens the way the system would under Robolectric. Details are opened from a
 * throwaway activity's started intent. Service starts are taken from the application's queue and
 * run by hand.
 */
package com.cyvevo.bookland.mvc.controller;

import static com.cyvevo.books.CoreTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The system's part for the store screens under Robolectric: a book's details opened as a book row
 * opens them, and started services run on request.
 */
public class ScreensTestSupport {

	/** A book's details opened from a book row, its item still loading. */
	public static ActivityController<BookDetailsActivity> open(String itemId) {
		Activity row = Robolectric.buildActivity(Activity.class).setup().get();
		BookDetailsActivity.start(row, itemId, itemId, ModelsFactory.getContentSettingsModel().getContentLanguage());
		// The intent that BookDetailsActivity.start queued on the row becomes the details
		// activity, taken through create, start and resume.
		return Robolectric.buildActivity(BookDetailsActivity.class, shadowOf(row).getNextStartedActivity()).setup();
	}

	public static BookDetailsActivity details(String itemId) throws Exception {
		final BookDetailsActivity activity = open(itemId).get();
		// The main container turns visible once the item has loaded.
		waitFor(() -> activity.findViewById(R.id.fl_book_details_main_container).getVisibility() == View.VISIBLE);
		return activity;
	}

	/** Waits for the next start of cls (bindings aside) and runs it in a new instance. */
	public static void deliverNextStart(Class<? extends Service> cls) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			intent = shadowOf(app).getNextStartedService();
		} while (!cls.getName().equals(intent.getComponent().getClassName()) || String.valueOf(intent.getAction()).contains(".BIND_"));
		// Each delivery creates a new service instance, so no state carries over between starts.
		Robolectric.buildService(cls, intent).create().get().onStartCommand(intent, 0, 1);
	}
}
