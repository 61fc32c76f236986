/*
 * Drives ReaderDataService's book scanner and books DB as the system would. Each test gets a
 * freshly migrated state and a BooksRequest proxy whose calls go through parcels. Scans are
 * started by intents that ServiceHost.deliverStart hands to the service, each test waits for the
 * scanner's broadcasts, and only then queries the DB. err collects the error state of every DB
 * call and reads 'ok' while none has failed.
 */
package com.cyvevo.books.dataholder;

import static com.cyvevo.books.dataholder.ServiceHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.cyvevo.books.CoreTestSupport;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ReaderDataServiceTest {
	private ReaderDataService service;
	private BooksRequest books;
	private final RpcErrorState err = new RpcErrorState();

	@Before
	public void setUp() throws Exception {
		CoreTestSupport.migrated();
		service = ServiceHost.create(ReaderDataService.class);
		// onBind is called directly, and its binder is wrapped so that each call is marshalled as
		// it would be from another process.
		books = BooksRequest.Stub.asInterface(
				ServiceHost.remote(service.onBind(new Intent(ReaderDataService.ACTION_BIND_BOOK_REQUEST))));
	}

	@After
	public void tearDown() {
		ServiceHost.destroyAll();
	}

	/** A forced scan adds the books of the books folder (and its subfolders) and of the download folder. */
	@Test
	public void forcedScanAddsTheFoldersBooks() throws Exception {
		File dir = new File(GlobalUtils.getExternalBooksDir());
		// notes.xyz has no supported extension and must be skipped, while b.fb2 in a subfolder and
		// c.pdf in the download folder must be found: 3 books in all.
		ServiceHost.file(dir, "a.epub");
		ServiceHost.file(new File(dir, "sub"), "b.fb2");
		ServiceHost.file(dir, "notes.xyz");
		ServiceHost.file(GlobalUtils.getDownloadDir(), "c.pdf");
		// Registered before the scan starts, so no broadcast is missed.
		ServiceHost.Broadcasts sent = new ServiceHost.Broadcasts(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_START,
				GlobalUtils.ACTION_BOOK_SCANNER_ADD_NEW_BOOK, GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE);

		GlobalUtils.launchBookscannerServiceForce(app());
		ServiceHost.deliverStart(service);

		sent.await(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE);
		// The broadcasts arrive in order: the start first, then an add-new-book broadcast whose
		// portion count is 3, meaning all three books came in one portion.
		assertEquals(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_START, sent.got.get(0).getAction());
		assertEquals(3, sent.got.get(1).getIntExtra(GlobalUtils.EXTRA_NUM_BOOK_PORTION, 0));
		assertEquals(3, books.getCountBooks(null, true, err));
		assertEquals("ok", err.toString());
	}

	/** One scanned file is reported by its file:// data, and its tags come back; filter by store book id. */
	@Test
	public void scannedFileIsReportedAndFoundByItsTags() throws Exception {
		ServiceHost.Broadcasts done = new ServiceHost.Broadcasts(fileScheme(), GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED);
		// full.epub is scanned twice, the second time marked as a sample; other.epub is scanned
		// once.
		File full = ServiceHost.scan(service, "full.epub", "42", "false");
		ServiceHost.scan(service, "other.epub", "7", null);
		ServiceHost.scan(service, "full.epub", "42", "true");

		// await returns the first collected completion with a file uri, which is the one from
		// full.epub's first scan.
		Intent completed = done.await(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED);
		assertEquals(Uri.parse("file://" + full.getAbsolutePath()), completed.getData());
		assertTrue(completed.getBooleanExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_SCANNED, false));
		// Two books, not three, because the rescan of full.epub updated its record instead of
		// adding one.
		assertEquals(2, books.getCountBooks(null, true, err));
		HashMap<String, String> byId = new HashMap<String, String>();
		byId.put("doc.bookland.book_id", "42");
		SortFilterState filterState = new SortFilterState().addTagMap(byId);
		// Filtering on the tag doc.bookland.book_id = 42 leaves only full.epub.
		long[] ids = books.getBooks(0, 10, filterState, true, err);
		assertEquals(1, ids.length);
		// Only the requested tag is returned, so the sample flag reads 'true' from the second
		// scan, while book_id, which was not asked for, reads null.
		BookT book = books.getRealBooksWithRealTags(ids, true, new String[] {"doc.tea.book_is_sample"}, err)[0];
		assertEquals(full.getAbsolutePath(), book.getPaths()[0]);
		assertEquals("true", book.getRealTag("doc.tea.book_is_sample"));
		assertNull(book.getRealTag("doc.bookland.book_id"));
	}

	/** A scan request wrapped for BookScannerReceiver reaches the scanner; a missing file is reported not scanned. */
	@Test
	public void wrappedScanOfMissingFileIsReportedNotScanned() throws Exception {
		File missing = new File(GlobalUtils.getDownloadDir(), "gone.epub");
		ServiceHost.Broadcasts done = new ServiceHost.Broadcasts(fileScheme(), GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED);
		Intent wrapper = new Intent(BookScannerReceiver.INTENT_WRAPPER);
		wrapper.putExtra(Intent.EXTRA_INTENT, new Intent(GlobalUtils.ACTION_SCANNER_SCAN_FILE, Uri.fromFile(missing)));
		// The receiver takes the inner intent from EXTRA_INTENT and starts the scanner with it;
		// deliverStart then hands that intent to the service.
		new BookScannerReceiver().onReceive(app(), wrapper);
		ServiceHost.deliverStart(service);
		assertFalse(done.await(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED)
				.getBooleanExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_SCANNED, true));
		assertEquals(0, books.getCountBooks(null, true, err));
	}

	/** A forced rescan drops the records of files that are gone. */
	@Test
	public void forcedRescanDropsVanishedFiles() throws Exception {
		ServiceHost.scan(service, "kept.epub", "1", null);
		// The second file is deleted after it has been recorded, so its record points at nothing.
		assertTrue(ServiceHost.scan(service, "deleted.epub", "2", null).delete());
		ServiceHost.Broadcasts sent = new ServiceHost.Broadcasts(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE);
		// The forced relaunch rescans and removes the record of deleted.epub, leaving 1.
		GlobalUtils.relaunchBookscannerServiceForce(app());
		ServiceHost.deliverStart(service);
		sent.await(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE);
		assertEquals(1, books.getCountBooks(null, true, err));
	}

	/** A DB that can't be opened is reported in the error state. */
	@Test
	public void unopenableDbIsReported() throws Exception {
		File db = new File(GlobalUtils.getDatabaseFile());
		db.delete();
		// Creating db/x turns the DB path into a directory, so it can't be opened as a database
		// file.
		assertTrue(new File(db, "x").mkdirs());
		books.openDb(err);
		// The assertion message shows the error text whenever it does not start with 'error'.
		assertTrue(err.toString(), err.toString().startsWith("error"));
	}

	private static IntentFilter fileScheme() {
		IntentFilter filter = new IntentFilter();
		filter.addDataScheme("file");
		return filter;
	}
}
