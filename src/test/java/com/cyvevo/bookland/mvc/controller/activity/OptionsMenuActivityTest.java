/*
 * Drives the action-bar account menu end to end in Robolectric. A book details screen offers "Log
 * in", and the login screen it starts first rejects a wrong password and then signs in. After
 * that, the menu becomes a spinner showing the account's name and balance. Picking the spinner's
 * log-out entry while a book load is running must cancel the loads and sign out. The predicates
 * and the recursive find locate menu views by content rather than by id, and other tests import
 * them.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import static com.cyvevo.books.CoreTestSupport.waitFor;
import static com.cyvevo.bookland.mvc.controller.ScreensTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.bookland.auth.LoginActivity;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.mvc.controller.adapter.ActionBarOverflowSpinnerAdapter;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.services.BooksLoadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuActivityTest {

	/**
	 * "Log in" in the action bar opens the login screen (a wrong password is shown); once
	 * signed in, the account spinner shows the name and balance; "Log out" cancels running loads.
	 */
	@Test
	public void logInThroughTheMenuAndLogOutCancelsLoads() throws Exception {
		StoreTestSupport.start();
		final BookDetailsActivity activity = details("b1");
		find(activity, LOG_IN).performClick();
		// The login screen is built from the intent the details screen just started, so the click
		// must come first; getNextStartedActivity also takes that intent off the queue.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.et_store_login_email)).setText("reader@example.com");
		((EditText) login.findViewById(R.id.et_store_login_password)).setText("wrong");
		login.findViewById(R.id.btn_store_login).performClick();
		final TextView error = (TextView) login.findViewById(R.id.tv_store_login_error);
		// Login answers asynchronously, so the test waits until the error view is both visible and
		// non-empty before comparing it with the wrong-password string.
		waitFor(() -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
		assertEquals(login.getString(R.string.store_login_wrong_password), error.getText().toString());
		((EditText) login.findViewById(R.id.et_store_login_password)).setText("secret1");
		login.findViewById(R.id.btn_store_login).performClick();
		// Success shows on both screens: the login screen finishes, and the details screen's menu
		// now holds the account spinner.
		waitFor(() -> login.isFinishing() && find(activity, ACCOUNT) != null);

		Spinner account = (Spinner) find(activity, ACCOUNT);
		assertEquals("Ann Reader", account.getAdapter().getItem(0));
		assertEquals("5.00 $", account.getAdapter().getItem(1));
		// Once signed in, no view in the window reads "Log in".
		assertNull(find(activity, LOG_IN));

		// The book's action button starts a load, and deliverNextStart hands over the started
		// BooksLoadService intent so the loader really has work in progress.
		activity.findViewById(R.id.btn_book_details_do_action).performClick();
		deliverNextStart(BooksLoadService.class);
		BooksLoaderModel loader = ModelsFactory.getBooksLoaderModel();
		// A one-element array lets the anonymous listener record the callback, because captured
		// locals must be effectively final.
		final boolean[] cancelled = new boolean[1];
		loader.addLoadsListener(new BooksLoaderModel.LoadsListener() {
			public void onStartLoading(String itemId, FileModel fileModel) {}
			public void onItemQueued(String itemId, FileModel fileModel) {}
			public void onLoadFinished(LoadResult result, String itemId, FileModel fileModel) {}
			public void onLoadsCancelled() {
				cancelled[0] = true;
			}
		});
		// The load must still be running here, or the cancel check below would prove nothing.
		assertFalse(loader.isFinished());
		// Position 3 is the log-out entry, and its listener is called directly with a null view.
		// idle then runs the queued work so the cancel callback has fired before the asserts.
		account.getOnItemSelectedListener().onItemSelected(account, null, 3, 3);
		CoreTestSupport.idle();
		assertTrue(cancelled[0]);
		assertTrue(loader.isFinished());
		assertFalse(ModelsFactory.getAccountModel().isLogged());
		// The menu is rebuilt later, so the test waits for "Log in" to come back instead of
		// asserting it at once.
		waitFor(() -> find(activity, LOG_IN) != null);
	}

	/**
	 * Matches by exact visible text, so it finds the login entry whatever its id.
	 */
	static final Predicate<View> LOG_IN = v -> v instanceof TextView && "Log in".equals(((TextView) v).getText().toString());
	/**
	 * The account spinner is told apart from other spinners by its adapter type.
	 */
	static final Predicate<View> ACCOUNT = v -> v instanceof Spinner
			&& ((Spinner) v).getAdapter() instanceof ActionBarOverflowSpinnerAdapter;

	/**
	 * Starting at the decor view searches the whole window, so action-bar views outside the
	 * content layout are included.
	 */
	static View find(android.app.Activity activity, Predicate<View> what) {
		return find(activity.getWindow().getDecorView(), what);
	}

	/** The first view under root that matches. */
	static View find(View root, Predicate<View> what) {
		// The search is depth-first and pre-order: a matching root wins over its children, and
		// earlier children win over later ones.
		if (what.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		// Returns null when nothing matches, which tests use to assert that a view is absent.
		return null;
	}
}
