package com.cyvevo.books.dataholder;

import static com.cyvevo.books.dataholder.ServiceHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BooksRequestClientTest {

	@After
	public void tearDown() {
		ServiceHost.destroyAll();
	}

	/** J5: the bound BooksRequest finds a store book's full and sample files; a deleted file's record goes. */
	@Test
	public void boundRequestFindsStoreBooksAndForgetsDeletedFiles() throws Exception {
		CoreTestSupport.migrated();
		ReaderDataService service = ServiceHost.create(ReaderDataService.class, ReaderDataService.ACTION_BIND_BOOK_REQUEST);
		File full = ServiceHost.scan(service, "b.epub", "42", "false");
		File sample = ServiceHost.scan(service, "b-sample.epub", "42", "true");
		ServiceHost.scan(service, "c.epub", "43", "false");

		BooksRequestClient client = new BooksRequestClient(app());
		shadowOf(Looper.getMainLooper()).idle();
		client.prepare();
		BooksRequest request = client.getBooksRequest();
		RpcErrorState err = new RpcErrorState();
		HashMap<String, String> byId = new HashMap<String, String>();
		byId.put("doc.bookland.book_id", "42");
		SortFilterState filter = new SortFilterState().addTagMap(byId);
		int count = request.getCountBooks(filter, true, err);
		BookT[] books = request.getRealBooksWithRealTags(request.getBooks(0, count, filter, true, err), true,
				new String[] {"doc.tea.book_is_sample"}, err);
		assertEquals(2, books.length);
		assertEquals(full.getAbsolutePath(), books[0].getPaths()[0]);
		assertEquals("false", books[0].getRealTag("doc.tea.book_is_sample"));
		assertEquals(sample.getAbsolutePath(), books[1].getPaths()[0]);
		assertEquals("true", books[1].getRealTag("doc.tea.book_is_sample"));

		assertTrue(request.fileWasDeleted(full.getAbsolutePath(), true, err));
		assertFalse(request.fileWasDeleted(full.getAbsolutePath(), true, err));
		assertEquals(1, request.getCountBooks(filter, true, err));
		assertEquals("ok", err.toString());
		client.release(app());
	}
}
