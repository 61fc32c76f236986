/*
 * Exercises BookDetailsActivity end to end against the test store server. It covers the detail
 * buttons and info block for priced, free and owned books. It covers a free download and a sample
 * download through BooksLoadService into the books folder and on to the reader. It also covers a
 * purchase refused for lack of funds, and the errors shown when the network fails while the screen
 * is stopped or before its item loads. Service starts, scans and waits are stepped by hand through
 * ScreensTestSupport and StoreTestSupport, and the small helpers at the end read views back.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import static com.cyvevo.books.CoreTestSupport.waitFor;
import static com.cyvevo.bookland.mvc.controller.ScreensTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.mvc.controller.dialogfragments.PurchaseDialog;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.books.GlobalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsActivityTest {

	/** A priced, a free and an owned book: action and sample buttons, the info block. */
	@Test
	public void detailsOfPricedFreeAndOwnedBooks() throws Exception {
		// The server is kept so billing can be switched to paid later.
		StoreServer server = StoreTestSupport.start();
		StoreTestSupport.logIn("reader@example.com", "secret1");

		BookDetailsActivity priced = details("b2");
		// A priced book's action button shows its price, and Open stays invisible while no file
		// has been downloaded.
		assertEquals("4.99 $", text(priced, R.id.btn_book_details_do_action));
		assertEquals(View.INVISIBLE, priced.findViewById(R.id.btn_book_details_do_open).getVisibility());
		assertEquals("Download and read sample", text(priced, R.id.btn_sample));
		assertEquals("Priced Stories", text(priced, R.id.tv_book_details_title));

		BookDetailsActivity free = details("b1");
		assertEquals("Download", text(free, R.id.btn_book_details_do_action));
		assertEquals(View.GONE, free.findViewById(R.id.fl_book_details_info_book_expanded).getVisibility());
		// The expanded info stays hidden until the info row is tapped.
		free.findViewById(R.id.ll_info_book).performClick();
		assertEquals(View.VISIBLE, free.findViewById(R.id.fl_book_details_info_book_expanded).getVisibility());
		assertEquals("ISBN: 978-0-00-000001-1", text(free, R.id.tv_book_details_info_expanded_isbn));
		assertEquals("Pages: 120", text(free, R.id.tv_book_details_info_expanded_pages_number));

		BookDetailsActivity owned = details("b3");
		assertEquals("Download", text(owned, R.id.btn_book_details_do_action));
		assertEquals(View.GONE, owned.findViewById(R.id.btn_sample).getVisibility());

		// Buying another book leaves this book's formats in place.
		server.setBillingPaid(true);
		ModelsFactory.getPurchaseModel().purchaseItem("b2", 21);
		// idle lets the purchase's posted work finish before free's format list is counted.
		CoreTestSupport.idle();
		assertEquals(2, ((Spinner) free.findViewById(R.id.sp_choose_format)).getAdapter().getCount());
	}

	/**
	 * A free download lands in the download folder, is scanned with its book id and opens in
	 * the reader, as Open then does; a sample download is scanned as the sample.
	 */
	@Test
	public void freeDownloadIsScannedAndOpensAndSampleDownloads() throws Exception {
		// No login here, so the free download runs signed out.
		StoreTestSupport.start();
		BookDetailsActivity activity = details("b1");

		activity.findViewById(R.id.btn_book_details_do_action).performClick();
		// The click queues a BooksLoadService start, which is run here by hand.
		deliverNextStart(BooksLoadService.class);
		// The file is expected directly in the external books folder under this name.
		File book = new File(GlobalUtils.getExternalBooksDir(), "b1_b1.epub");
		// deliverScans returns true, so each poll first hands pending scans to the books DB
		// service and then looks for the reader start.
		waitFor(() -> deliverScans() && shadowOf(activity).peekNextStartedActivity() != null);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getComponent().getClassName());
		assertEquals(book.getPath(), reader.getData().getPath());
		// The scan recorded the file under b1 as the full book.
		assertEquals(book, ManagersFactory.getBookRequestDbManager().getBooksFromStore("b1", null).getBookFile(false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_book_details_do_open).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_sample).getVisibility());
		// Only the downloaded format is marked in the format list.
		Spinner formats = (Spinner) activity.findViewById(R.id.sp_choose_format);
		assertEquals(R.drawable.check_gray, formatIcon(formats, 0));
		assertEquals(R.drawable.download_icon, formatIcon(formats, 1));
		activity.findViewById(R.id.btn_book_details_do_open).performClick();
		// Open starts the reader on the same file without downloading it again.
		assertEquals(book.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());

		final BookDetailsActivity priced = details("b2");
		priced.findViewById(R.id.btn_sample).performClick();
		deliverNextStart(BooksLoadService.class);
		// The sample button's text switches to Open sample once the sample's scan is recorded.
		waitFor(() -> deliverScans() && "Open sample".equals(text(priced, R.id.btn_sample)));
		// The sample lands in the same folder, under a sample_ prefix.
		File sample = new File(GlobalUtils.getExternalBooksDir(), "sample_b2_b2-sample.epub");
		assertEquals(sample, ManagersFactory.getBookRequestDbManager().getBooksFromStore("b2", null).getBookFile(true));
		// A second tap opens the downloaded sample instead of fetching it again, and the button
		// stays enabled.
		priced.findViewById(R.id.btn_sample).performClick();
		assertEquals(sample.getPath(), shadowOf(priced).getNextStartedActivity().getData().getPath());
		assertTrue(priced.findViewById(R.id.btn_sample).isEnabled());
	}

	/** Buy from the balance is answered unpaid by the billing stand-in: insufficient funds. */
	@Test
	public void buyAnsweredUnpaidShowsInsufficientFunds() throws Exception {
		StoreTestSupport.start();
		// The billing answer stays unpaid, as start left it.
		StoreTestSupport.logIn("reader@example.com", "secret1");
		BookDetailsActivity activity = details("b2");

		activity.findViewById(R.id.btn_book_details_do_action).performClick();
		// idle lets the dialog fragment be added before it is looked up by tag.
		CoreTestSupport.idle();
		final View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PurchaseDialog.tag")).getView();
		// Waits for the buy layout, which carries the balance charge text checked next.
		waitFor(() -> dialog.findViewById(R.id.ll_purchase_buy_layout).getVisibility() == View.VISIBLE);
		assertEquals("4.99 $ will be charged from your balance", ((TextView) dialog.findViewById(R.id.tv_charge_balance)).getText().toString());
		// Buy stays disabled until the agreement box is checked.
		assertFalse(dialog.findViewById(R.id.btn_buy).isEnabled());
		((CheckBox) dialog.findViewById(R.id.dialog_purchase_confirm_agreement_checkbox)).setChecked(true);
		dialog.findViewById(R.id.btn_buy).performClick();
		waitFor(() -> "Insufficient funds on your balance".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Details and purchase errors: the balance check fails while the app is in the background, and the dialog
	 * closes on the error once it is back; an item that can't load shows the error, and a scan
	 * reported meanwhile changes nothing.
	 */
	@Test
	public void loadErrorsWhileStoppedOrNotLoaded() throws Exception {
		StoreTestSupport.start();
		StoreTestSupport.logIn("reader@example.com", "secret1");
		ActivityController<BookDetailsActivity> controller = open("b2");
		BookDetailsActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.fl_book_details_main_container).getVisibility() == View.VISIBLE);
		// From here on, every store request goes to an address that does not answer. That makes
		// the balance request fail now and b1 fail to load later.
		System.setProperty(CommunicationManager.BASE_URL_PROPERTY, "http://127.0.0.1:9/store");
		activity.findViewById(R.id.btn_book_details_do_action).performClick();
		// Attaches the purchase dialog now, before the activity is stopped.
		activity.getSupportFragmentManager().executePendingTransactions();
		// State is saved before stopping, as the system does, and the balance task then finishes
		// while the activity is stopped.
		controller.pause().saveInstanceState(new Bundle()).stop();
		// The balance task is a private static field of PurchaseDialog, read by reflection to tell
		// when it has finished.
		Field task = PurchaseDialog.class.getDeclaredField("updateBalancetask");
		task.setAccessible(true);
		waitFor(() -> ((AsyncTask<?, ?, ?>) task.get(null)).getStatus() == AsyncTask.Status.FINISHED);
		// Once resumed, the dialog is removed and the network error appears in an alert.
		controller.start().resume();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PurchaseDialog.tag") == null);
		assertEquals("A network error occurred", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// b1 is opened while the failing address is still set, so its load fails.
		BookDetailsActivity failed = open("b1").get();
		waitFor(() -> failed.findViewById(R.id.v_error_description).getVisibility() == View.VISIBLE);
		// A scan-completed broadcast for b1's download path must not open the reader on a screen
		// whose item never loaded.
		failed.sendBroadcast(new Intent("com.elefant.reader2.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED",
				Uri.fromFile(new File(GlobalUtils.getExternalBooksDir(), "b1_b1.epub"))));
		CoreTestSupport.idle();
		assertNull(shadowOf(failed).getNextStartedActivity());
	}

	/** Hands pending scans to the books DB service; true, to go on waiting. */
	static boolean deliverScans() {
		StoreTestSupport.deliverScans();
		return true;
	}

	static int formatIcon(Spinner formats, int position) {
		// getDropDownView with no recycled view builds a fresh row, and its icon is read back as
		// the drawable resource it was created from.
		View row = formats.getAdapter().getDropDownView(position, null, formats);
		return shadowOf(((ImageView) row.findViewById(R.id.iv_spinner_format_rows_icon)).getDrawable()).getCreatedFromResId();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
