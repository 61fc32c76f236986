package com.cyvevo.bookland.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.books.GlobalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ManagersFactoryTest {

	/** The books DB manager is bound when made; it finds an item's full book and sample by their store tags. */
	@Test
	public void booksDbManagerBoundWhenMade() throws Exception {
		StoreTestSupport.start();
		final BookRequestDbManager db = ManagersFactory.getBookRequestDbManager();
		StoreTestSupport.idle();
		assertNull(db.getBooksFromStore("b1", null).getBookFile());

		File dir = GlobalUtils.getDownloadDir();
		dir.mkdirs();
		final File full = scan(new File(dir, "b1_b1.epub"), "false");
		final File sample = scan(new File(dir, "sample_b1_b1.epub"), "true");
		StoreTestSupport.deliverScans();
		StoreTestSupport.waitFor(() -> db.getBooksFromStore("b1", null).getBookFile(true) != null);
		assertEquals(full, db.getBooksFromStore("b1", null).getBookFile());
		assertEquals(sample, db.getBooksFromStore("b1", null).getBookFile(true));
		assertNull(db.getBooksFromStore("b2", null).getBookFile());
	}

	private static File scan(File file, String isSample) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write("book".getBytes());
		out.close();
		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("doc.bookland.book_id", "b1");
		tags.put("doc.tea.book_is_sample", isSample);
		GlobalUtils.scanFile(RuntimeEnvironment.getApplication(), file.getAbsolutePath(), tags, null);
		return file;
	}
}
