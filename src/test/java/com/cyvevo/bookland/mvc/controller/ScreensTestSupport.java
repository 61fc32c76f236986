package com.cyvevo.bookland.mvc.controller;

import static com.cyvevo.bookland.StoreTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.BookRequestDbManager;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.books.dataholder.ReaderDataService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The system's part for the store screens under Robolectric: the books DB service to bind to,
 * started services run on request, and a book's details opened as a book row opens them.
 */
public class ScreensTestSupport {

	/**
	 * The books DB service, bound by BookRequestDbManager when it is made (call before that). The
	 * managers' static use count is reset, as in a new process.
	 */
	public static ReaderDataService booksDb() throws Exception {
		Field bindCount = BookRequestDbManager.class.getDeclaredField("bindCount");
		bindCount.setAccessible(true);
		bindCount.set(null, 0);
		Application app = RuntimeEnvironment.getApplication();
		ReaderDataService service = Robolectric.buildService(ReaderDataService.class).create().get();
		Intent bind = new Intent(ReaderDataService.ACTION_BIND_BOOK_REQUEST, null, app, ReaderDataService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ReaderDataService.class), service.onBind(bind));
		return service;
	}

	public static BookDetailsActivity details(String itemId) throws Exception {
		Activity row = Robolectric.buildActivity(Activity.class).setup().get();
		BookDetailsActivity.start(row, itemId, itemId);
		final BookDetailsActivity activity = Robolectric
				.buildActivity(BookDetailsActivity.class, shadowOf(row).getNextStartedActivity()).setup().get();
		waitFor(() -> activity.findViewById(R.id.fl_book_details_main_container).getVisibility() == View.VISIBLE);
		return activity;
	}

	/** Waits for the next startService intent for cls (bindings aside) and runs it in service. */
	public static Intent deliverNextStart(Class<? extends Service> cls, Service service) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			intent = shadowOf(app).getNextStartedService();
		} while (!cls.getName().equals(intent.getComponent().getClassName()) || String.valueOf(intent.getAction()).contains(".BIND_"));
		if (service == null) {
			service = Robolectric.buildService(cls, intent).create().get();
		}
		service.onStartCommand(intent, 0, 1);
		return intent;
	}
}
