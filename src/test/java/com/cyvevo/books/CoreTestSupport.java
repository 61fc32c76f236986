/*
 * Puts the app's static GlobalUtils state into a known state for each Robolectric test and runs
 * the main looper. restart clears three static fields by reflection and then calls initGlobals
 * with this test's Application. migrated mounts the memory card and restarts, runs the migration
 * when initialization reports an error, and fails the test if an error remains. waitFor and idle
 * run queued main-thread work, so that results posted from other threads are delivered.
 */
package com.cyvevo.books;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Brings GlobalUtils to a known state in the current Robolectric test. GlobalUtils keeps static
 * state across the tests of one sandbox (its sApplication may be an earlier test's), and
 * Robolectric starts every test with the memory card "removed", so the Application's own
 * initGlobals call is not enough.
 */
public class CoreTestSupport {

	/**
	 * The state after a completed first-run migration on a mounted memory card: resources
	 * unpacked, books DB file made, version stored, MIME types and translations loaded, native
	 * engine ready, no initialization error. Returns this test's Application.
	 */
	public static Application migrated() {
		// Must come before restart, because initialization reads the card state and reports a
		// missing card otherwise (see the NEED_SDCARD case in GlobalUtilsTest).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = restart();
		// Any initialization error is taken as a need to migrate; a callback that ignores the
		// progress messages is enough for that.
		if (GlobalUtils.getInitializationError() != null)
			GlobalUtils.doMigration(new GlobalUtils.InitProgressCallback() {
				@Override
				public void onProgressMessage(int messageId, Object... args) {
				}
			});
		if (GlobalUtils.getInitializationError() != null)
			throw new AssertionError("migration failed", GlobalUtils.getInitializationError());
		return app;
	}

	/**
	 * A new start of the main process: initGlobals runs for this test's Application with the
	 * memory card state as the test has set it. The Application and the loaded tables are cleared
	 * first (initGlobals refuses a second Application; the tables must come from this start).
	 */
	public static Application restart() {
		try {
			// The field names are looked up as strings, so renaming one in GlobalUtils makes this
			// throw, and every test that uses the helper fails with an AssertionError.
			for (String name : new String[] { "sApplication", "sMimeTypes", "sTranslations" }) {
				Field f = GlobalUtils.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Application app = RuntimeEnvironment.getApplication();
		GlobalUtils.initGlobals(app);
		return app;
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms from now; between checks the looper is idled and the thread
		// sleeps 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(10);
		}
		// One more pass runs whatever was posted while the condition was becoming true.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
