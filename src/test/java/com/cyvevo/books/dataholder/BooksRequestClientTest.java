/*
 * Queries the books DB through BooksRequestClient against a ReaderDataService whose binding
 * ServiceHost routes in-process. It checks the book count before and after a deleted file is
 * reported. The main looper is run after the client is built so that a pending service connection
 * is delivered, and only then are prepare and getBooksRequest used.
 */
package com.cyvevo.books.dataholder;

import static com.cyvevo.books.dataholder.ServiceHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvevo.books.CoreTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BooksRequestClientTest {

	@After
	public void tearDown() {
		ServiceHost.destroyAll();
	}

	/** Books DB queries through BooksRequestClient: the prepared client's BooksRequest answers; a deleted file's record goes once. */
	@Test
	public void boundRequestAnswersAndForgetsDeletedFiles() throws Exception {
		CoreTestSupport.migrated();
		// The bind action must be registered here, or the client's bindService finds no service to
		// connect to.
		ReaderDataService service = ServiceHost.create(ReaderDataService.class, ReaderDataService.ACTION_BIND_BOOK_REQUEST);
		File book = ServiceHost.scan(service, "b.epub", "42", "false");

		BooksRequestClient client = new BooksRequestClient(app());
		shadowOf(Looper.getMainLooper()).idle();
		client.prepare();
		BooksRequest request = client.getBooksRequest();
		RpcErrorState err = new RpcErrorState();
		assertEquals(1, request.getCountBooks(null, true, err));
		// Reporting the deleted file removes its record and answers true; a second report finds
		// nothing and answers false, and the count drops from 1 to 0.
		assertTrue(request.fileWasDeleted(book.getAbsolutePath(), true, err));
		assertFalse(request.fileWasDeleted(book.getAbsolutePath(), true, err));
		assertEquals(0, request.getCountBooks(null, true, err));
		// err stays 'ok' across all four calls, so none of them failed.
		assertEquals("ok", err.toString());
		client.release(app());
	}
}
