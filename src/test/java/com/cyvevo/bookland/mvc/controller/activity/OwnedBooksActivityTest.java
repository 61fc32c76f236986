/*
 * Checks the "My books" screen for a signed-in account. The account spinner's third entry starts
 * OwnedBooksActivity, whose list shows the one acquired item with a Download button. Clicking that
 * button starts the load service, and once the downloaded file is scanned the same button reads
 * Open and starts the reader on the file. The row and action helpers rebuild the first row from
 * the adapter on every call, so each check sees the adapter's current state.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import static com.cyvevo.books.CoreTestSupport.waitFor;
import static com.cyvevo.bookland.mvc.controller.ScreensTestSupport.deliverNextStart;
import static com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivityTest.deliverScans;
import static com.cyvevo.bookland.mvc.controller.activity.OptionsMenuActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.books.GlobalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OwnedBooksActivityTest {

	/** "My books" lists the account's acquired items; the row button downloads, then opens. */
	@Test
	public void myBooksListsOwnedItemsThatDownloadAndOpen() throws Exception {
		StoreTestSupport.start();
		StoreTestSupport.logIn("reader@example.com", "secret1");
		final StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		// The spinner appears only after the account is loaded, so the test waits for it before
		// reading its entries.
		waitFor(() -> find(start, ACCOUNT) != null);
		Spinner account = (Spinner) find(start, ACCOUNT);
		assertEquals("My books", account.getAdapter().getItem(2));
		// Index 2 is the entry just checked to read "My books"; its listener is called directly
		// rather than through a touch.
		account.getOnItemSelectedListener().onItemSelected(account, null, 2, 2);
		final OwnedBooksActivity owned = Robolectric.buildActivity(OwnedBooksActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) owned.findViewById(R.id.lv_owned_books);
		// The owned list fills asynchronously, and exactly one row is expected.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Owned Science", ((TextView) row(list).findViewById(R.id.tv_row_book_title)).getText().toString());
		assertEquals("Download", action(list).getText().toString());

		action(list).performClick();
		deliverNextStart(BooksLoadService.class);
		// Both the scan delivery and the label change to Open must happen; the condition is
		// checked again until both hold.
		waitFor(() -> deliverScans() && "Open".equals(action(list).getText().toString()));
		action(list).performClick();
		Intent reader = shadowOf(owned).getNextStartedActivity();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getComponent().getClassName());
		// The reader receives a file URI under the external books directory, with the name
		// b3_b3.epub.
		assertEquals(new File(GlobalUtils.getExternalBooksDir(), "b3_b3.epub").getPath(), reader.getData().getPath());
	}

	private static android.view.View row(ListView list) {
		// A null convertView makes the adapter build a new row, so labels are read fresh rather
		// than from a recycled view.
		return list.getAdapter().getView(0, null, list);
	}

	private static Button action(ListView list) {
		return (Button) row(list).findViewById(R.id.btn_row_book_action);
	}
}
