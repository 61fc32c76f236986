/*
 * Starts StartActivity after CoreTestSupport.restart and checks three paths: the first-start
 * migration, the quick path on later starts, and the messages shown when storage is missing or
 * migration fails. run idles the main looper and polls for a started activity or a given text,
 * because migration works off the main thread and reports into the activity's TextView. After a
 * successful migration the test checks the copied resources, the database, the fonts list, the
 * stored resource version and the MIME lookup. It then restarts to show that a second start opens
 * the store without migrating.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;
import com.cyvevo.bookutils.activities.ElefantWebLibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Runs StartActivity until it starts another activity (returned), shows stopText, or 20 s pass.
	 */
	private static Intent run(StartActivity a, String stopText) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s limit; null means neither event happened.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			// Stopping on stopText returns null when no activity was started, which
			// errorsShowTheirMessage relies on.
			if (next != null || (stopText != null && text(a).contains(stopText)))
				return next;
			Thread.sleep(50);
		}
		return null;
	}

	private static String text(StartActivity a) {
		return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/** A fresh install migrates, then opens the main screen; the next start does not migrate. */
	@Test
	public void firstStartMigratesThenOpensMainScreen() throws Exception {
		// Migration needs mounted external storage; without it StartActivity shows the memory-card
		// message, as the next test checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = CoreTestSupport.restart();
		assertEquals(GlobalUtils.INIT_MSG_NEED_INITIALIZATION,
				((GlobalUtils.InitializationError) GlobalUtils.getInitializationError()).reason);

		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent main = run(a, null);
		assertNotNull(main);
		assertEquals(ElefantWebLibraryActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(a.isFinishing());
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The text is a log of the migration, opened with the version line and closed with the
		// finishing line.
		assertTrue(text(a).startsWith(app.getString(R.string.init_msg_initializing_version, versionName)));
		assertTrue(text(a).endsWith(app.getString(R.string.init_msg_finishing_initialization)));

		assertNull(GlobalUtils.getInitializationError());
		String res = GlobalUtils.getResourcesDir();
		assertTrue(new File(res, "settings-app-dflt.ini").isFile());
		assertTrue(new File(res, "hyphenDicts/hyph_ru.dic").isFile());
		// The copied font must have the same length as the source asset.
		assertEquals(new File("src/main/assets/SymbolStd.otf").length(), new File(res, "fonts/SymbolStd.otf").length());
		// The ICU data file must be its two parts joined in order, one line each.
		assertEquals("ICU data placeholder, part 1\nICU data placeholder, part 2\n",
				new String(Files.readAllBytes(new File(res, "icudt50l.dat").toPath()), "UTF-8"));
		assertTrue(new File(GlobalUtils.getDatabaseFile()).isFile());
		assertTrue(new String(Files.readAllBytes(new File(GlobalUtils.getExternalResourcesDir(), "fonts.json")
				.toPath()), "UTF-8").contains("\"MinionPro\""));
		// The stored resource version equals the app's version code, which is what lets the second
		// start skip migration.
		assertEquals(GlobalUtils.getVersionCode(),
				PreferenceManager.getDefaultSharedPreferences(app).getInt("app_resources_version", 0));
		assertEquals("application/epub+zip", GlobalUtils.getMimeType("epub"));

		CoreTestSupport.restart();
		assertNull(GlobalUtils.getInitializationError());
		a = Robolectric.buildActivity(StartActivity.class).setup().get();
		main = shadowOf(a).getNextStartedActivity();
		assertEquals(ElefantWebLibraryActivity.class.getName(), main.getComponent().getClassName());
		// Empty text shows that no migration ran.
		assertEquals("", text(a));
	}

	/** No memory card, or a migration that fails: the message is shown and nothing else opens. */
	@Test
	public void errorsShowTheirMessage() throws Exception {
		Application app = CoreTestSupport.restart();
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.init_msg_need_sdcard), text(a));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A directory at the database file's path makes opening the database fail during
		// migration.
		assertTrue(new File(GlobalUtils.getDatabaseFile()).mkdirs());
		CoreTestSupport.restart();
		a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Stops as soon as the error line's prefix appears; null means no activity was opened.
		assertNull(run(a, app.getString(R.string.init_msg_initialization_error, "")));
		Throwable error = GlobalUtils.getInitializationError();
		assertEquals(GlobalUtils.INIT_MSG_ERR_DATABADE, ((GlobalUtils.InitializationError) error).reason);
		// The shown text ends with the error's toString inside the error line, and no finishing
		// line follows it.
		assertTrue(text(a).endsWith(app.getString(R.string.init_msg_initialization_error, error.toString())));
		assertFalse(text(a).contains(app.getString(R.string.init_msg_finishing_initialization)));
	}
}
