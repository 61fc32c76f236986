/*
 * Exercises the GlobalUtils static helpers: resource tables and app settings after migration, and
 * the stored-state rules that decide between migration and first initialization. It also covers
 * component process names, HTML escaping, reading text and themes from assets, files and zip
 * entries, image downscaling, and small helpers for intents and preferences. Most tests start from
 * CoreTestSupport.migrated, so each sees a freshly migrated state even though the static fields
 * live on across tests.
 */
package com.cyvevo.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cyvevo.books.dataholder.GeneratorThumbnailService;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.reader.StartActivity;

import net.apps.ui.theme.model.ThemeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlobalUtilsTest {

	/** App properties, MIME types and translations right after a first-run migration. */
	@Test
	public void propertiesMimeTypesAndTranslations() {
		CoreTestSupport.migrated();
		assertEquals("application/epub+zip", GlobalUtils.getMimeType("epub"));
		// A two-part extension such as fb2.zip maps back from its MIME type as a whole.
		assertEquals("fb2.zip", GlobalUtils.getExtension("application/x-zip-compressed-fb2"));
		assertEquals("Contents", GlobalUtils.getTranslation("menu.contents"));
		// A missing key comes back as itself from getTranslation, but as null from
		// getTranslationRaw.
		assertEquals("no.such.key", GlobalUtils.getTranslation("no.such.key"));
		assertNull(GlobalUtils.getTranslationRaw("no.such.key"));

		assertEquals("en", GlobalUtils.getAppPropertyValue("app.gui.language"));
		GlobalUtils.setAppPropertyValue("app.test", "saved");
		// Save, then change, then load: the loaded value replaces the in-memory change, which
		// proves that the saved file and not memory is read back.
		GlobalUtils.saveAppSettings();
		GlobalUtils.setAppPropertyValue("app.test", "changed");
		GlobalUtils.loadAppSettings();
		assertEquals("saved", GlobalUtils.getAppPropertyValue("app.test"));

		assertTrue(Arrays.asList(GlobalUtils.getSupportedExtentions()).containsAll(Arrays.asList("epub", "fb2.zip", "pdf")));
	}

	/**
	 * Restarts the globals and returns the reason code of the initialization error, or 0 when
	 * there is none; the cast assumes that every such error is an InitializationError.
	 */
	private static int restartReason() {
		CoreTestSupport.restart();
		Throwable error = GlobalUtils.getInitializationError();
		return error == null ? 0 : ((GlobalUtils.InitializationError) error).reason;
	}

	/** Migration runs when the stored version is older, renamed or bogus, or the DB file is gone. */
	@Test
	public void migrationCondition() {
		Application app = CoreTestSupport.migrated();
		assertEquals(0, restartReason());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		int version = prefs.getInt("app_resources_version", 0);

		// A stored version one lower and one 10000 higher both call for migration, so only an
		// exact match passes; a changed resources name also calls for it.
		prefs.edit().putInt("app_resources_version", version - 1).commit();
		assertEquals(GlobalUtils.INIT_MSG_NEED_MIGRATION, restartReason());
		prefs.edit().putInt("app_resources_version", version + 10000).commit();
		assertEquals(GlobalUtils.INIT_MSG_NEED_MIGRATION, restartReason());
		prefs.edit().putInt("app_resources_version", version).putString("app_resources_name", "0.9").commit();
		assertEquals(GlobalUtils.INIT_MSG_NEED_MIGRATION, restartReason());
		// With neither key stored, the app looks never set up, which gives the separate
		// first-initialization reason instead of migration.
		prefs.edit().remove("app_resources_name").remove("app_resources_version").commit();
		assertEquals(GlobalUtils.INIT_MSG_NEED_INITIALIZATION, restartReason());

		// Migrates again before deleting the DB file, because the cases above left the stored keys
		// removed.
		CoreTestSupport.migrated();
		assertTrue(new File(GlobalUtils.getDatabaseFile()).delete());
		assertEquals(GlobalUtils.INIT_MSG_NEED_MIGRATION, restartReason());
		// An unmounted card is checked last and yields its own reason code.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(GlobalUtils.INIT_MSG_NEED_SDCARD, restartReason());
	}

	/** Process names: ":name" joins the app's process, an empty one is the app's; unknown pid "". */
	@Test
	public void processNames() {
		CoreTestSupport.migrated();
		assertEquals("com.elefant.reader2", GlobalUtils.getMyProcessName());
		// A component declared with a ':name' process gets the app's process name plus that
		// suffix; one without a process runs in the app's own process.
		assertEquals("com.elefant.reader2:scanner", GlobalUtils.getServiceProcessName(ReaderDataService.class));
		assertEquals("com.elefant.reader2:generator_thumbs",
				GlobalUtils.getServiceProcessName(GeneratorThumbnailService.class));
		assertEquals("com.elefant.reader2", GlobalUtils.getActivityProcessName(StartActivity.class));
		assertEquals("", GlobalUtils.getProcessNameByPID(-1));
	}

	@Test
	public void escapeHtml() {
		assertNull(GlobalUtils.escapeHtml(null));
		// Worked case: of three spaces in a row the first two become &nbsp; and the last stays a
		// plain space, é becomes the decimal reference &#233;, a newline becomes &#10;, and both
		// quote marks are left as they are.
		assertEquals("a&nbsp;&nbsp; b &lt;&#233;&gt;&#10;&amp;\"'", GlobalUtils.escapeHtml("a   b <é>\n&\"'"));
	}

	/** readFileFrom and readThemeFrom from an asset, a file and a zip entry. */
	@Test
	public void readFileAndThemeFrom() throws Exception {
		Application app = CoreTestSupport.migrated();
		// An empty first argument reads from the app's assets; a missing asset gives null rather
		// than an exception.
		assertTrue(GlobalUtils.readFileFrom("", "fb2.css").startsWith("/* FictionBook"));
		assertNull(GlobalUtils.readFileFrom("", "missing.css"));
		String ini = GlobalUtils.getResourcesDir() + "/settings-app-dflt.ini";
		// With a null first argument, the second is taken as a file path.
		assertTrue(GlobalUtils.readFileFrom(null, ini).contains("app.gui.language=en"));

		File zip = new File(app.getCacheDir(), "themes.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("night/theme.json"));
		// The theme text has a comment, unquoted keys and single-quoted strings, so readThemeFrom
		// accepts more than strict JSON.
		out.write("{ // night\n name: 'Night', colors: { text: '#C0C0C0', link: '#C0C0C0', back: '#80000000' } }"
				.getBytes("UTF-8"));
		out.close();
		// A zip entry is addressed as the archive path, a colon and the entry name; an entry that
		// is not in the archive gives null.
		String entry = zip.getAbsolutePath() + ":night/theme.json";
		assertTrue(GlobalUtils.readFileFrom(null, entry).contains("name: 'Night'"));
		assertNull(GlobalUtils.readFileFrom(null, zip.getAbsolutePath() + ":day/theme.json"));

		ThemeInfo theme = GlobalUtils.readThemeFrom(null, entry);
		assertEquals("Night", theme.name);
		// A six-digit color is given full alpha, while the eight-digit one keeps the alpha it
		// states.
		assertEquals(0xFFC0C0C0, theme.colors.get("text").argb);
		// Two colors with the same value are shared as one object.
		assertSame(theme.colors.get("text"), theme.colors.get("link"));
		assertEquals(0x80000000, theme.colors.get("back").argb);
		// Text that is not a theme gives null.
		assertNull(GlobalUtils.readThemeFrom("", "fb2.css"));
	}

	/**
	 * Encodes a blank w × h ARGB bitmap as PNG at quality 100.
	 */
	private static byte[] png(int w, int h) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bout);
		return bout.toByteArray();
	}

	/** takeImage keeps a PNG within maxPixels as it is and scales a larger one down and re-encodes. */
	@Test
	public void takeImage() throws Exception {
		Application app = CoreTestSupport.migrated();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		File small = new File(app.getCacheDir(), "small.png"), large = new File(app.getCacheDir(), "large.png");
		byte[] smallPng = png(20, 10);
		Files.write(small.toPath(), smallPng);
		Files.write(large.toPath(), png(100, 100));

		// 20 × 10 = 200 pixels is within 1000, so the original PNG bytes come back unchanged, even
		// though JPEG was asked for.
		assertArrayEquals(smallPng, GlobalUtils.takeImage(a, Uri.fromFile(small), 1000, Bitmap.CompressFormat.JPEG));
		// 100 × 100 = 10000 pixels is over 1000, so the result is scaled down and re-encoded as
		// JPEG, 25 wide: 625 pixels if the square shape is kept, where 50 × 50 = 2500 would still
		// be too many.
		byte[] scaled = GlobalUtils.takeImage(a, Uri.fromFile(large), 1000, Bitmap.CompressFormat.JPEG);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the header is decoded, to read the type and size without building a bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(scaled, 0, scaled.length, opts);
		assertEquals("image/jpeg", opts.outMimeType);
		assertEquals(25, opts.outWidth);
		// A source that can't be read yields null.
		assertNull(GlobalUtils.takeImage(a, Uri.fromFile(new File("/no/such.png")), 1000, Bitmap.CompressFormat.PNG));
	}

	/** Adobe DRM detection, start records, app availability, About. */
	@Test
	public void helpers() {
		Application app = CoreTestSupport.migrated();
		assertTrue(GlobalUtils.checkAdobeDrm(new Intent().setType("application/vnd.adobe.adept+xml"), app));
		// The .acsm extension is matched in any case, in file and https paths alike; in a query
		// string it does not count, and a content uri with no type is not detected.
		assertTrue(GlobalUtils.checkAdobeDrm(new Intent().setData(Uri.parse("file:///sdcard/Download/BOOK.ACSM")), app));
		assertTrue(GlobalUtils.checkAdobeDrm(new Intent().setData(Uri.parse("https://h/get/book.acsm")), app));
		assertFalse(GlobalUtils.checkAdobeDrm(new Intent().setData(Uri.parse("http://h/get?f=book.acsm")), app));
		assertFalse(GlobalUtils.checkAdobeDrm(new Intent().setData(Uri.parse("content://none/1")), app));

		SharedPreferences start = app.getSharedPreferences("start", Context.MODE_PRIVATE);
		// Start records go to the 'start' preferences; a null uri removes the stored one rather
		// than writing null.
		GlobalUtils.recordStartActivity("library", "file:///a.epub");
		assertEquals("file:///a.epub", start.getString("start.uri", null));
		GlobalUtils.recordStartActivity("library", null);
		assertEquals("library", start.getString("start.act", null));
		assertFalse(start.contains("start.uri"));

		// A component is given as package/class; an empty name and an undeclared class are both
		// reported as unavailable.
		assertTrue(GlobalUtils.isAppAvailable("com.elefant.reader2/com.cyvevo.reader.StartActivity", null));
		assertFalse(GlobalUtils.isAppAvailable("", Intent.ACTION_MAIN));
		assertFalse(GlobalUtils.isAppAvailable("com.elefant.reader2/com.cyvevo.NoSuchActivity", null));

		GlobalUtils.startAboutActivity(app);
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(AppConst.CLASSNAME_ABOUT_ACTIVITY, about.getComponent().getClassName());
		// Started from the application context, the About intent must carry
		// FLAG_ACTIVITY_NEW_TASK, as Android requires for a start from outside an activity.
		assertNotEquals(0, about.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
