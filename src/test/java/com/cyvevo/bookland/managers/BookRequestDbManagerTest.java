/*
 * Checks BookRequestDbManager against a hosted ReaderDataService. Files scanned with book id 42
 * must be found as full and sample. Deleting the full file's record must clear it. Unbinding
 * before the connection arrives must still drop the binding.
 */
package com.cyvevo.bookland.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.ServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookRequestDbManagerTest {

	@After
	public void tearDown() {
		// Destroys the hosted services so the next test hosts its own.
		ServiceHost.destroyAll();
	}

	/** The store finds the full and sample files scanned for its book id; a deleted file's record goes. */
	@Test
	public void storeBookFilesAreFoundAndForgotten() throws Exception {
		CoreTestSupport.migrated();
		ReaderDataService service = ServiceHost.create(ReaderDataService.class, ReaderDataService.ACTION_BIND_BOOK_REQUEST);
		// The last two arguments are the book id and the sample flag, as the assertions below read
		// them back.
		File full = ServiceHost.scan(service, "b.epub", "42", "false");
		File sample = ServiceHost.scan(service, "b-sample.epub", "42", "true");
		// A new manager for this test's service (the factory and the use count are static).
		StoreTestSupport.clearStatics(ManagersFactory.class);
		StoreTestSupport.clearStatics(BookRequestDbManager.class);

		BookRequestDbManager manager = ManagersFactory.getBookRequestDbManager();
		// Runs the queued bind so the manager is connected before it is queried.
		shadowOf(Looper.getMainLooper()).idle();
		BooksFromStore books = manager.getBooksFromStore("42", null);
		assertEquals(full, books.getBookFile());
		assertEquals(sample, books.getBookFile(true));

		assertTrue(manager.deleteFileFromDb(full));
		assertNull(manager.getBooksFromStore("42", null).full);
		manager.unbind();

		// Unbound before the service connected: the binding goes as well.
		int bindings = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		manager.bind();
		manager.unbind();
		assertEquals(bindings, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
