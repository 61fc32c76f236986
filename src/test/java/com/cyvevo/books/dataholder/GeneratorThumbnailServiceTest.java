/*
 * Tests GeneratorThumbnailService in two ways: through its bound generator via
 * ThumbGeneratorClient, and through a start intent for app-widget covers. In the second way the
 * service draws the covers, saves them as files, stores their paths in CoverProvider rows and
 * sends the given broadcast when done. Images are read back with ImageIO to check their sizes and
 * pixels.
 */
package com.cyvevo.books.dataholder;

import static com.cyvevo.books.dataholder.ServiceHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.bookshelf.lib.BookT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GeneratorThumbnailServiceTest {

	@After
	public void tearDown() {
		ServiceHost.destroyAll();
	}

	/** The bound generator renders a w x h image of an existing file, and nothing for a missing one. */
	@Test
	public void clientGetsAnImageOfTheAskedSize() throws Exception {
		CoreTestSupport.migrated();
		ServiceHost.create(GeneratorThumbnailService.class, GeneratorThumbnailService.ACTION_BIND_THUMBNAIL_GENERATOR);
		// The file holds only its own name as text, yet the generator still returns an image of
		// the asked size.
		File book = ServiceHost.file(app().getFilesDir(), "a.epub");
		ThumbGeneratorClient client = new ThumbGeneratorClient(app());
		shadowOf(Looper.getMainLooper()).idle();
		client.prepare();

		byte[] png = client.getGeneratorThumbnail().generate(book.getPath(), 60, 80, false);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(60, image.getWidth());
		assertEquals(80, image.getHeight());
		// A missing file yields null instead of an image.
		assertNull(client.getGeneratorThumbnail().generate(book.getPath() + ".gone", 60, 80, true));
		client.release(app());
	}

	/** App-widget covers are drawn on the shadow into PNG files, recorded in CoverProvider, then announced. */
	@Test
	public void appWidgetCoversAreSavedRecordedAndAnnounced() throws Exception {
		CoreTestSupport.migrated();
		GeneratorThumbnailService service = ServiceHost.create(GeneratorThumbnailService.class);
		ComponentName widget = new ComponentName(app(), "com.cyvevo.appwidgets.BooksWidget");
		// Rows 1 and 2 belong to the widget being updated, row 3 to another widget.
		addCoverRow(1, widget);
		addCoverRow(2, widget);
		addCoverRow(3, new ComponentName(app(), "com.cyvevo.appwidgets.OtherWidget"));
		String path = ServiceHost.file(app().getFilesDir(), "a.epub").getPath();
		// Books 1 and 3 point to the existing file, book 2 to a missing one.
		BookT[] books = {new BookT(1, 0, new String[] {path}), new BookT(2, 0, new String[] {path + ".gone"}),
				new BookT(3, 0, new String[] {path})};
		// Registered before the start intent, so the completion broadcast can't be missed.
		ServiceHost.Broadcasts ready = new ServiceHost.Broadcasts("test.COVERS_READY");

		app().startService(GeneratorThumbnailService.createGenerationAppwIntent(app(), books,
				new CoverSizes(60, 80), widget, new Intent("test.COVERS_READY")));
		ServiceHost.deliverStart(service);
		ready.await("test.COVERS_READY");

		// Sorted by book_id, so the rows are read in the order 1, 2, 3.
		Cursor c = app().getContentResolver().query(CoverProvider.DATA_URI, new String[] {"cover_path"}, null, null, "book_id");
		c.moveToFirst();
		BufferedImage cover = ImageIO.read(new File(c.getString(0)));
		// The saved cover is 8 pixels larger each way than the asked 60 × 80 cover, which leaves
		// room for the shadow drawn around it.
		assertEquals(60 + 8, cover.getWidth());
		assertEquals(80 + 8, cover.getHeight());
		// the 9-patch shadow around the cover drawn on it
		assertEquals(0x60404040, cover.getRGB(1, 80 + 6));
		// This point lies inside the cover, which sits 4 across and 3 down in the margin: 4 + 30
		// and 3 + 40 fall at the middle of a 60 × 80 cover.
		assertEquals(0xFF9CB4D2, cover.getRGB(4 + 30, 3 + 40));
		c.moveToNext();
		// Book 2's file is missing, so its row gets no cover path.
		assertNull(c.getString(0));
		c.moveToNext();
		// Row 3 belongs to another widget and is left without a path, even though its file exists.
		assertNull(c.getString(0));
		c.close();
	}

	private static void addCoverRow(long bookId, ComponentName component) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("component_name", component.flattenToString());
		assertNotNull(app().getContentResolver().insert(CoverProvider.DATA_URI, values));
	}
}
