/*
 * Exercises DataProvider through the ContentResolver: row and table URIs for insert, query, update
 * and delete, change notification, applyBatch as one transaction with rollback on failure,
 * upgrading a version 1 database, and rejecting inserts on a row URI. Each test registers the
 * provider with Robolectric before using the resolver. Rows are checked either through the
 * provider or through a separate DataDatabaseHelper connection.
 */
package com.cyvevo.opds.db.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvevo.opds.db.data.DataTables.Entry;
import com.cyvevo.opds.db.data.DataTables.Link;
import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.LinkType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
	/**
	 * An empty selection-argument array, passed where the selection is null.
	 */
	private static final String[] NOTIFY = new String[0];
	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	private static ContentValues entry(String title, boolean transaction) {
		ContentValues v = new ContentValues();
		v.put(Entry.TITLE, title);
		v.put(Entry.KIND, Entry.KIND_BOOK);
		if (transaction) {
			v.put(DataProvider.TRANSACTION, true);
		}
		return v;
	}

	private Cursor query(Uri uri, String selection) {
		return resolver.query(uri, null, selection, null, Entry.ID);
	}

	@Test
	public void insertQueryUpdateDeleteThroughResolver() {
		Robolectric.setupContentProvider(DataProvider.class);
		Uri first = resolver.insert(Entry.CONTENT_URI, entry("First", true));
		Uri second = resolver.insert(Entry.CONTENT_URI, entry("Second", false));
		assertTrue(ContentUris.parseId(first) > 0);
		// The two inserts differ only in the TRANSACTION flag and produce one notified URI, so the
		// flag decides whether an insert notifies.
		assertEquals(1, shadowOf(resolver).getNotifiedUris().size());

		Cursor c = query(Entry.CONTENT_URI, Entry.KIND + " = 1");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("First", c.getString(c.getColumnIndex(Entry.TITLE)));
		// _FEED_ID was never given and reads back as -1.
		assertEquals(-1, c.getInt(c.getColumnIndex(Entry._FEED_ID)));
		c.close();
		// A row URI returns just that row even with no selection.
		c = query(second, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Second", c.getString(c.getColumnIndex(Entry.TITLE)));
		c.close();

		ContentValues v = new ContentValues();
		v.put(Entry.PUBLISHER, "Pub");
		assertEquals(1, resolver.update(first, v, null, NOTIFY));
		// The row URI's id is combined with the selection; the row is a book, so kind = 0 matches
		// nothing and 0 rows change.
		assertEquals(0, resolver.update(first, v, Entry.KIND + " = 0", null));
		c = query(Entry.CONTENT_URI, Entry.PUBLISHER + " = 'Pub'");
		assertEquals(1, c.getCount());
		c.close();

		assertEquals(1, resolver.delete(second, null, NOTIFY));
		c = query(Entry.CONTENT_URI, null);
		assertEquals(1, c.getCount());
		c.close();
		// Only First is left, so deleting on the table URI with no selection removes one row.
		assertEquals(1, resolver.delete(Entry.CONTENT_URI, null, null));
	}

	@Test
	public void applyBatchCommitsAllOperationsInOneTransaction() throws Exception {
		Robolectric.setupContentProvider(DataProvider.class);
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(Entry.CONTENT_URI).withValues(entry("Book", false)).build());
		ops.add(ContentProviderOperation.newInsert(Link.CONTENT_URI).withValue(Link.HREF, "/b.epub")
				.withValueBackReference(Link._ENTRY_ID, 0).build());
		// With no selection this updates every entry; only Book exists, so the count is 1.
		ops.add(ContentProviderOperation.newUpdate(Entry.CONTENT_URI).withValue(Entry.PRICE, "1").build());
		ContentProviderResult[] results = resolver.applyBatch(DataTables.AUTHORITY, ops);
		assertEquals(3, results.length);
		assertEquals(1, results[2].count.intValue());
		// The batch sends no change notifications.
		assertTrue(shadowOf(resolver).getNotifiedUris().isEmpty());

		// A separate connection sees the rows only once the batch's transaction is committed
		SQLiteDatabase other = new DataDatabaseHelper(context).getReadableDatabase();
		Cursor c = other.query(Link.TABLE_NAME, null, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(ContentUris.parseId(results[0].uri), c.getLong(c.getColumnIndex(Link._ENTRY_ID)));
		// Only HREF was given, so HREF_TYPE and LINK_TYPE hold their defaults, the ordinals of
		// HrefType.EMPTY and LinkType.UNKNOWN.
		assertEquals(HrefType.EMPTY.ordinal(), c.getInt(c.getColumnIndex(Link.HREF_TYPE)));
		assertEquals(LinkType.UNKNOWN.ordinal(), c.getInt(c.getColumnIndex(Link.LINK_TYPE)));
		c.close();
		assertFalse(other.inTransaction());
		other.close();

		// A failing operation rolls the batch back and leaves no transaction open.
		ops.clear();
		ops.add(ContentProviderOperation.newInsert(Entry.CONTENT_URI).withValues(entry("Lost", false)).build());
		// No row is titled None, so the expected count of 1 fails and applyBatch throws.
		ops.add(ContentProviderOperation.newDelete(Entry.CONTENT_URI).withSelection(Entry.TITLE + " = 'None'", null)
				.withExpectedCount(1).build());
		try {
			resolver.applyBatch(DataTables.AUTHORITY, ops);
			fail();
		} catch (OperationApplicationException expected) {
		}
		resolver.insert(Entry.CONTENT_URI, entry("Next", true));
		c = query(Entry.CONTENT_URI, null);
		// Book and Next are present, while Lost was rolled back along with the failed batch.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void versionOneDatabaseGainsPublisher() {
		File file = context.getDatabasePath(new DataDatabaseHelper(context).getDatabaseName());
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// A version 1 Entry table without the publisher column; opening it through the provider
		// must add the column and keep the row.
		old.execSQL("create table Entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, kind INTEGER DEFAULT -1)");
		old.execSQL("insert into Entry (title) values ('Old')");
		old.setVersion(1);
		old.close();

		Robolectric.setupContentProvider(DataProvider.class);
		ContentValues v = new ContentValues();
		v.put(Entry.PUBLISHER, "Pub");
		// This update would fail without the publisher column, so one changed row shows that the
		// upgrade ran.
		assertEquals(1, resolver.update(Entry.CONTENT_URI, v, Entry.TITLE + " = 'Old'", null));
		Cursor c = query(Entry.CONTENT_URI, null);
		c.moveToFirst();
		assertEquals("Pub", c.getString(c.getColumnIndex(Entry.PUBLISHER)));
		c.close();
	}

	@Test
	public void insertOnSingleRowUriIsRejected() {
		Robolectric.setupContentProvider(DataProvider.class);
		try {
			resolver.insert(ContentUris.withAppendedId(Entry.CONTENT_URI, 1), entry("X", false));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
