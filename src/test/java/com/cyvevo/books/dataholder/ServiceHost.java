/*
 * Acts as the system for the app's services in Robolectric, where everything runs in one process.
 * It creates services, routes bindService for given actions to their binders, hands startService
 * intents to onStartCommand, and collects broadcasts. Every created service stays in a static list
 * until destroyAll, which each test's tearDown must call so no service outlives its test. scan
 * chains these steps into one tagged file scan and waits until the scanner reports completion.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.cyvevo.books.GlobalUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Plays the system's part for the app's services under Robolectric (all in one process). */
public final class ServiceHost {
	private ServiceHost() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Static, so it outlives a test unless destroyAll clears it.
	 */
	private static final List<ServiceController<?>> created = new ArrayList<ServiceController<?>>();

	/** Creates the service and lets bindService with each action connect to its onBind binder. */
	public static <T extends Service> T create(Class<T> cls, String... bindActions) {
		// create runs onCreate before any binding is set up.
		ServiceController<T> controller = Robolectric.buildService(cls).create();
		created.add(controller);
		T service = controller.get();
		for (String action : bindActions) {
			Intent intent = new Intent(action, null, app(), cls);
			// Each action gets its own onBind call, and its binder is wrapped by remote, so
			// clients always talk to a proxy.
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app(), cls), remote(service.onBind(intent)));
		}
		return service;
	}

	/** The binder as another process sees it: calls and their arguments go through parcels. */
	static IBinder remote(final IBinder binder) {
		// The wrapper has no attached interface, so Stub.asInterface on it builds a proxy instead
		// of returning the service object; every call is then written to and read from parcels,
		// and onTransact forwards the raw transaction to the real binder.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		};
	}

	/** Destroys the services the test created. */
	public static void destroyAll() {
		// Destroys the services in creation order, then empties the list so the next test starts
		// with none.
		for (ServiceController<?> controller : created) controller.destroy();
		created.clear();
	}

	/** Delivers the last startService intent to the service, as the system would. */
	public static void deliverStart(Service service) {
		// Takes the next intent from the shadow's queue of started services and passes flags 0 and
		// start id 1, as for a first start.
		Intent intent = shadowOf(app()).getNextStartedService();
		service.onStartCommand(intent, 0, 1);
	}

	/** Writes a small file named name in dir. */
	public static File file(File dir, String name) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// The content is the file's own name, so no file written here is empty.
		out.write(name.getBytes());
		out.close();
		return f;
	}

	/** Scans a downloaded file with the store's tags through GlobalUtils.scanFile, as BooksLoaderModel does. */
	public static File scan(ReaderDataService service, String name, String bookId, String isSample) throws IOException {
		File f = file(GlobalUtils.getDownloadDir(), name);
		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("doc.bookland.book_id", bookId);
		// A null isSample leaves the sample tag out entirely rather than storing null.
		if (isSample != null) tags.put("doc.tea.book_is_sample", isSample);
		IntentFilter filter = new IntentFilter();
		filter.addDataScheme("file");
		// Registered before scanFile, so the completion broadcast can't be missed.
		Broadcasts done = new Broadcasts(filter, GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED);
		GlobalUtils.scanFile(app(), f.getPath(), tags, null);
		deliverStart(service);
		done.await(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED);
		// Unregistered, so that receivers and their collected intents don't pile up over several
		// scans in one test.
		app().unregisterReceiver(done);
		return f;
	}

	/** Collects the broadcasts with the given actions. */
	static final class Broadcasts extends BroadcastReceiver {
		final List<Intent> got = new ArrayList<Intent>();

		Broadcasts(String... actions) {
			this(new IntentFilter(), actions);
		}

		Broadcasts(IntentFilter filter, String... actions) {
			for (String a : actions) filter.addAction(a);
			// The receiver is registered as soon as it is built, so it collects only the
			// broadcasts sent after this point.
			app().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}

		/** Runs the main looper until a broadcast with the action arrives (work runs on other threads). */
		Intent await(String action) {
			// 500 rounds of idle plus a 10 ms sleep wait about 5 s. Each round rechecks everything
			// collected so far, so an intent received before the call is returned too.
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				for (Intent intent : got)
					if (action.equals(intent.getAction())) return intent;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the waiting, and the test then fails.
					break;
				}
			}
			fail("no broadcast " + action);
			return null;
		}
	}
}
