/*
 * Runs the web store activity as a Host subclass whose pending results come back through
 * onActivityResult, so a download started from the page can complete as it would on a device. The
 * first test fires the WebView's download listener, runs the download service itself from the
 * captured start intent against a loopback server, and checks the progress dialog and the reader
 * intent that follows. The second checks how the WebView client handles an .acsm link and an
 * opaque link.
 */
package com.cyvevo.bookutils.activities;

import static com.cyvevo.bookutils.activities.DownloadTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.bookstall.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ElefantWebLibraryActivityTest {

	private ElefantWebLibraryActivity activity;
	private WebView web;

	/**
	 * The host answers Activity.createPendingResult with null; here its sends reach
	 * onActivityResult with the activity's request code, as they would on a device.
	 */
	public static class Host extends ElefantWebLibraryActivity {
		@Override
		public PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
			return replies(this, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// getResultCode is the code the broadcast carries, so the activity receives
					// the service's result as an activity result.
					onActivityResult(requestCode, getResultCode(), intent);
				}
			});
		}
	}

	@Before
	public void openStore() {
		CoreTestSupport.migrated();
		activity = Robolectric.buildActivity(Host.class).setup().get();
		// The WebView is taken as the first child of the content view.
		web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void downloadShowsProgressAndOpensTheBookInTheReader() throws Exception {
		final byte[] book = new byte[10000];
		HttpServer server = serve(ex -> {
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"story.epub\"");
			send(ex, 200, book);
		});
		shadowOf(web).getDownloadListener().onDownloadStart(url(server, "/story"), "ua", null, "application/epub+zip", book.length);
		// The service is only captured here and not run, because Robolectric records started
		// services without starting them.
		Intent start = shadowOf(activity).getNextStartedService();
		// The progress dialog must already be showing before the service runs, so its final
		// progress and dismissal can be checked.
		ProgressDialog dialog = await(() -> (ProgressDialog) ShadowDialog.getLatestDialog());
		Robolectric.buildService(ElefantDownloadService.class, start).create().startCommand(0, 1);

		Intent reader = await(() -> shadowOf(activity).getNextStartedActivity());
		server.stop(0);
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getComponent().getClassName());
		assertEquals("application/epub+zip", reader.getType());
		File file = new File(reader.getData().getPath());
		assertEquals("story.epub", file.getName());
		assertEquals(book.length, file.length());
		// A complete download leaves the dialog at 100 and closed.
		assertEquals(100, dialog.getProgress());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void acsmLinkGoesToTheLicenceServiceWhichRefuses() throws Exception {
		// Returning true means the activity handles the .acsm link itself: the licence service's
		// refusal shows as a toast, and no download service is started.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/get/book.acsm"));
		assertEquals(activity.getString(R.string.adept_license_refused), await(ShadowToast::getTextOfLatestToast));
		assertNull(shadowOf(activity).getNextStartedService());
		// An opaque link has no path to check; the WebView loads it.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:shop@example.com"));
	}
}
