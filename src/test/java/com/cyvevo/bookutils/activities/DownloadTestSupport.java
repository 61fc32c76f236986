/*
 * Helpers shared by the download tests. serve starts an HTTP server on a free loopback port whose
 * single handler answers every path, url builds addresses against it, and send writes a complete
 * reply and closes the exchange. replies registers a receiver for the download service's four
 * actions and returns a PendingIntent the service can send through. await polls a condition while
 * running the main looper, because that is where those broadcasts are delivered.
 */
package com.cyvevo.bookutils.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** A loopback HTTP server for the download tests, and the download service's replies. */
class DownloadTestSupport {

	static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress; a
		// backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		// For HttpServer a length of -1 means no body, while 0 means a chunked reply, so an empty
		// body must use -1.
		ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** A PendingIntent whose sends (the download service's replies) reach the receiver. */
	static PendingIntent replies(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(ElefantDownloadService.ACTION_DOWNLOAD_CHANGED);
		filter.addAction(ElefantDownloadService.ACTION_DOWNLOAD_ERROR);
		filter.addAction(ElefantDownloadService.ACTION_DOWNLOADING_COMPLETE);
		filter.addAction(ElefantDownloadService.ACTION_DOWNLOADING_CANCLED);
		context.registerReceiver(receiver, filter);
		// The base intent has no action, so the receiver gets a reply only when the sender fills
		// in one of the four actions; FLAG_MUTABLE lets such a fill-in apply.
		return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_MUTABLE);
	}

	/** Runs the main looper until the call gives non-null (the downloads run on their own thread). */
	static <T> T await(Callable<T> call) throws Exception {
		// 1000 rounds with a 10 ms sleep give about ten seconds before the AssertionError.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = call.call();
			if (t != null) {
				return t;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
