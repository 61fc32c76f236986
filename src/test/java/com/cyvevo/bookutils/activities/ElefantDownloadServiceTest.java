/*
 * Feeds start and stop commands to ElefantDownloadService directly through onStartCommand and
 * checks the replies it broadcasts for a 404, a cancel, file naming by MIME type, and names taken
 * from Content-Disposition. Each test builds its own loopback server in server, which stopServer
 * shuts down, and replies collects every reply through the PendingIntent made in createService.
 * download notes how many replies already exist, starts the download, then waits for the first
 * later reply that is not a progress update.
 */
package com.cyvevo.bookutils.activities;

import static com.cyvevo.bookutils.activities.DownloadTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ElefantDownloadServiceTest {

	/**
	 * Copy-on-write, so the subList snapshot iterated in download is not disturbed by replies
	 * added while the looper runs.
	 */
	private final List<Intent> replies = new CopyOnWriteArrayList<>();
	private Application app;
	private ElefantDownloadService service;
	private PendingIntent pi;
	private HttpServer server;
	/**
	 * Incremented for each command in download, so every start gets a distinct id.
	 */
	private int startId;

	@Before
	public void createService() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ElefantDownloadService.class).create().get();
		pi = replies(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Intent intent(String action, String path, String mimetype) {
		return new Intent(action).putExtra("url", url(server, path)).putExtra("mimetype", mimetype)
				.putExtra("respose_intent", pi);
	}

	/** Downloads and returns the final reply. */
	private Intent download(String path, String mimetype) throws Exception {
		// Only replies after this index belong to this download, so replies from earlier downloads
		// in the same test are ignored.
		int before = replies.size();
		service.onStartCommand(intent(ElefantDownloadService.ACTION_START_DOWNLOADING, path, mimetype), 0, ++startId);
		return await(() -> {
			for (Intent reply : replies.subList(before, replies.size())) {
				if (!ElefantDownloadService.ACTION_DOWNLOAD_CHANGED.equals(reply.getAction())) {
					return reply;
				}
			}
			return null;
		});
	}

	@Test
	public void http404IsReportedAsAnError() throws Exception {
		server = serve(ex -> send(ex, 404, new byte[0]));
		Intent reply = download("/missing.epub", "application/epub+zip");
		assertEquals(ElefantDownloadService.ACTION_DOWNLOAD_ERROR, reply.getAction());
		// The server's status code comes back in err_code.
		assertEquals(404, reply.getIntExtra("err_code", 0));
	}

	@Test
	public void stopCancelsTheRunningDownloadAndDeletesThePartialFile() throws Exception {
		final CountDownLatch stopped = new CountDownLatch(1);
		server = serve(ex -> {
			// Announces 8192 bytes but sends only half, then blocks on the latch, so the download
			// is left mid-file until the stop command.
			ex.sendResponseHeaders(200, 8192);
			ex.getResponseBody().write(new byte[4096]);
			ex.getResponseBody().flush();
			try {
				stopped.await();
				ex.getResponseBody().write(new byte[4096]);
			} catch (Exception ignored) {
			}
			ex.close();
		});
		service.onStartCommand(intent(ElefantDownloadService.ACTION_START_DOWNLOADING, "/slow", "application/pdf"), 0, 1);
		// The first reply's file_path names the partial file, which is already on disk.
		File partial = new File(await(() -> replies.isEmpty() ? null : replies.get(0).getStringExtra("file_path")));
		assertTrue(partial.exists());

		service.onStartCommand(intent(ElefantDownloadService.ACTION_STOP_DOWNLOADING, "/slow", "application/pdf"), 0, 2);
		// The latch is released only after the stop command, so the cancel happens while the read
		// is still waiting.
		stopped.countDown();
		// Waits until the newest reply is the cancel notice; it must name the same file, which is
		// gone by then.
		Intent last = await(() -> ElefantDownloadService.ACTION_DOWNLOADING_CANCLED.equals(
				replies.get(replies.size() - 1).getAction()) ? replies.get(replies.size() - 1) : null);
		assertEquals(partial.getPath(), last.getStringExtra("file_path"));
		assertFalse(partial.exists());
	}

	@Test
	public void withoutAFileNameTheTmpFileIsRenamedByBookType() throws Exception {
		server = serve(ex -> send(ex, 200, new byte[100]));
		String pdf = download("/get?id=1", "application/pdf").getStringExtra("file_path");
		String other = download("/get?id=2", "application/x-unheard-of").getStringExtra("file_path");
		// With no name in the URL or the headers, the file is named by digits plus an extension
		// chosen from the MIME type; an unknown type gives .unknown.
		assertTrue(pdf, new File(pdf).getName().matches("\\d+\\.pdf"));
		assertTrue(other, new File(other).getName().matches("\\d+\\.unknown"));
		assertTrue(new File(pdf).exists());
	}

	@Test
	public void contentDispositionNameLosesQuotesAndPathPartsAndIsMadeUnique() throws Exception {
		server = serve(ex -> {
			// The single quotes and the backslash path are stripped, which leaves tale.fb2.zip.
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename='..\\secret\\tale.fb2.zip'");
			send(ex, 200, new byte[100]);
		});
		File first = new File(download("/a", "application/zip").getStringExtra("file_path"));
		File second = new File(download("/a", "application/zip").getStringExtra("file_path"));
		assertEquals("tale.fb2.zip", first.getName());
		// The second download of the same name gets _1 before the whole extension fb2.zip, not
		// just before .zip.
		assertEquals("tale_1.fb2.zip", second.getName());
		assertEquals(first.getParentFile(), second.getParentFile());
		assertEquals("Download", first.getParentFile().getName());
		assertTrue(first.exists() && second.exists());
	}
}
