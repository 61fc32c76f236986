/*
 * Owns one SQLite database of books and their tags, and serves it three ways. Start commands are
 * queued on a private HandlerThread, so scans run one after another off the main thread. A
 * BooksRequest binder answers queries, and an IDataHolderService binder holds a shared string map
 * and forwards tracker events. The connection in mDb is opened lazily by db() under mDbLock and is
 * shared by the scan thread and the binder threads. Binder calls report failures in an
 * RpcErrorState out parameter instead of throwing.
 */
package com.cyvevo.books.dataholder;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The books DB (SQLite at GlobalUtils.getDatabaseFile(): books and their tags), its scanner, run
 * by start commands on a thread of its own, and the data holder of the other processes.
 */
public class ReaderDataService extends Service {
	private static final String TAG = "CyvevoBookScannerService";

	public static final String ACTION_BIND_BOOK_REQUEST = "com.elefant.reader2.books.dataholder.action.BIND_BOOK_REQUEST";
	public static final String ACTION_BIND_DATA_HOLDER = "com.elefant.reader2.books.dataholder.action.BIND_DATA_HOLDER";

	/** New books are announced by ACTION_BOOK_SCANNER_ADD_NEW_BOOK in portions of this many. */
	private static final int BOOK_PORTION = 20;

	/**
	 * Guards mDb and mDbClients, which the scan thread and the binder threads share.
	 */
	private final Object mDbLock = new Object();
	private SQLiteDatabase mDb;
	/**
	 * Counts openDb calls not yet matched by closeDb. When it drops back to zero the connection is
	 * closed, and the next db() call reopens it.
	 */
	private int mDbClients;
	private HandlerThread mScanThread;
	private Handler mScanHandler;
	/**
	 * Holds the data holder's strings, guarded by synchronizing on the map itself because binder
	 * calls arrive on several threads.
	 */
	private final Map<String, String> mStrings = new HashMap<String, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		// A single looper thread runs scan commands strictly in arrival order, so scan commands
		// never overlap one another.
		mScanThread = new HandlerThread("book_scanner_thread");
		mScanThread.start();
		mScanHandler = new Handler(mScanThread.getLooper());
	}

	@Override
	public void onDestroy() {
		// quit stops the scan looper and discards the commands still queued on it.
		mScanThread.quit();
		synchronized (mDbLock) {
			if (mDb != null) mDb.close();
			mDb = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null) {
			mScanHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						handleCommand(intent);
					} catch (RuntimeException e) {
						Log.e(TAG, e, "scanner command %s failed", intent.getAction());
					}
					// Each command stops the service with its own startId, so the service ends
					// only after the most recently started command has run. A command that threw
					// has been logged and still reaches this line.
					stopSelf(startId);
				}
			});
		}
		// Not sticky: if the process is killed, the service is not restarted to redeliver pending
		// scan commands.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The bind intent's action picks which binder the client gets. Any other action gets null,
		// so the client gets no interface.
		String action = intent.getAction();
		if (ACTION_BIND_BOOK_REQUEST.equals(action)) return mBooksRequest;
		if (ACTION_BIND_DATA_HOLDER.equals(action)) return mDataHolder;
		return null;
	}

	private void handleCommand(Intent intent) {
		String action = intent.getAction();
		if (GlobalUtils.ACTION_SCANNER_SCAN.equals(action)) {
			scanFolders(false);
		} else if (GlobalUtils.ACTION_SCANNER_RESCAN_FORCE.equals(action)) {
			scanFolders(true);
		} else if (GlobalUtils.ACTION_SCANNER_SCAN_FILE.equals(action) && intent.getData() != null) {
			scanFile(intent);
		}
	}

	/** Adds the books folder's and the download folder's books; a rescan first drops records of files gone. */
	private void scanFolders(boolean rescan) {
		// Listeners get SCAN_START, then zero or more ADD_NEW_BOOK counts, then SCAN_COMPLETE. An
		// exception skips SCAN_COMPLETE, because onStartCommand only logs it.
		sendBroadcast(new Intent(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_START));
		SQLiteDatabase db = db();
		if (rescan) {
			Cursor c = db.rawQuery("SELECT _id, path FROM books", null);
			try {
				// Any stored path that no longer names a regular file loses its row and its tags.
				while (c.moveToNext())
					if (!new File(c.getString(1)).isFile()) deleteBook(db, c.getLong(0));
			} finally {
				c.close();
			}
		}
		List<File> files = new ArrayList<File>();
		String[] exts = GlobalUtils.getSupportedExtentions();
		// Both folder trees are collected in full before any insert, so new-book broadcasts start
		// only after the walk.
		collectBooks(new File(GlobalUtils.getExternalBooksDir()), exts, files);
		collectBooks(GlobalUtils.getDownloadDir(), exts, files);
		int portion = 0;
		for (File f : files) {
			// Only newly inserted rows count toward a portion; e.g. 45 new books give broadcasts
			// of 20 and 20 in the loop, then 5 after it.
			if (addBook(db, f)[1] == 1 && ++portion == BOOK_PORTION) {
				sendNewBooks(portion);
				portion = 0;
			}
		}
		if (portion > 0) sendNewBooks(portion);
		sendBroadcast(new Intent(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE));
	}

	private void sendNewBooks(int count) {
		Intent intent = new Intent(GlobalUtils.ACTION_BOOK_SCANNER_ADD_NEW_BOOK);
		intent.putExtra(GlobalUtils.EXTRA_NUM_BOOK_PORTION, count);
		sendBroadcast(intent);
	}

	/**
	 * Walks the tree recursively. A directory whose listing fails gives null and is skipped, and
	 * directories whose names start with a dot are not entered. A file is kept when its lowercased
	 * name ends with a dot plus any supported extension, so a multi-part extension such as fb2.zip
	 * also matches.
	 */
	private static void collectBooks(File dir, String[] exts, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) {
				if (!f.getName().startsWith(".")) collectBooks(f, exts, out);
				continue;
			}
			String name = f.getName().toLowerCase();
			for (String ext : exts) {
				if (name.endsWith("." + ext)) {
					out.add(f);
					break;
				}
			}
		}
	}

	/** One file with its two tag bundles (raw tag names, and BookTags names). */
	private void scanFile(Intent intent) {
		// The data URI's path is taken as the file path. Anything but an existing regular file
		// still gets the COMPLETED broadcast, with scanned false.
		File file = new File(intent.getData().getPath());
		boolean scanned = file.isFile();
		if (scanned) {
			SQLiteDatabase db = db();
			long[] added = addBook(db, file);
			// Both bundles are written to the same book. A name present in both ends up with the
			// second bundle's value, because putTags replaces on conflict.
			putTags(db, added[0], intent.getBundleExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS));
			putTags(db, added[0], intent.getBundleExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAGS));
			// A file already in the DB has its tags and error count updated but is not announced
			// as a new book.
			if (added[1] == 1) sendNewBooks(1);
		}
		Intent done = new Intent(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED, Uri.fromFile(file));
		done.putExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_SCANNED, scanned);
		sendBroadcast(done);
	}

	/** Returns {book id, 1 if the record is new else 0}; an unreadable file counts one error. */
	private static long[] addBook(SQLiteDatabase db, File file) {
		String path = file.getAbsolutePath();
		// MAX over zero rows is NULL, so COALESCE turns "no such path" into -1. Because path is
		// UNIQUE, at most one row matches.
		long id = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(_id), -1) FROM books WHERE path = ?", new String[] {path});
		ContentValues values = new ContentValues();
		// The count is recomputed on every scan, so a file that became readable again goes back to
		// 0 instead of accumulating errors.
		values.put("error_count", file.canRead() ? 0 : 1);
		if (id >= 0) {
			db.update("books", values, "_id = ?", new String[] {Long.toString(id)});
			return new long[] {id, 0};
		}
		values.put("path", path);
		// insertOrThrow returns the new rowid, which equals _id since _id is the INTEGER PRIMARY
		// KEY.
		return new long[] {db.insertOrThrow("books", null, values), 1};
	}

	private static void putTags(SQLiteDatabase db, long bookId, Bundle tags) {
		if (tags == null) return;
		for (String name : tags.keySet()) {
			ContentValues values = new ContentValues();
			values.put("book_id", bookId);
			values.put("name", name);
			values.put("value", tags.getString(name));
			// tags has primary key (book_id, name), so REPLACE overwrites an existing value for
			// the same name instead of failing.
			db.insertWithOnConflict("tags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	private static int deleteBook(SQLiteDatabase db, long id) {
		String[] args = {Long.toString(id)};
		// Deletes the tags first, then the book row. The return value is the number of book rows
		// deleted, 0 or 1.
		db.delete("tags", "book_id = ?", args);
		return db.delete("books", "_id = ?", args);
	}

	/** The open books DB; its schema is made when absent (migration only creates the file). */
	private SQLiteDatabase db() {
		synchronized (mDbLock) {
			// Reopens the database when closeDb or onDestroy has nulled mDb, or when the
			// connection is no longer open.
			if (mDb == null || !mDb.isOpen()) {
				File file = new File(GlobalUtils.getDatabaseFile());
				// Creates the parent directories so that openOrCreateDatabase can create the file.
				file.getParentFile().mkdirs();
				mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
				// Because of IF NOT EXISTS, both statements do nothing on every reopen after the
				// first.
				mDb.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " path TEXT NOT NULL UNIQUE, error_count INTEGER NOT NULL DEFAULT 0)");
				mDb.execSQL("CREATE TABLE IF NOT EXISTS tags (book_id INTEGER NOT NULL, name TEXT NOT NULL,"
						+ " value TEXT, PRIMARY KEY (book_id, name))");
			}
			return mDb;
		}
	}

	/** WHERE clause matching books that have every tag of the filter with its value. */
	private static String filterWhere(SortFilterState filter, List<String> args) {
		StringBuilder where = new StringBuilder();
		if (filter != null) {
			for (Map.Entry<String, String> e : filter.getTagMap().entrySet()) {
				// Each tag adds one IN subquery with two placeholders, and args gets the name then
				// the value in the same order; e.g. {author=A, lang=en} gives two clauses joined
				// by AND and four args.
				if (where.length() > 0) where.append(" AND ");
				where.append("_id IN (SELECT book_id FROM tags WHERE name = ? AND value = ?)");
				args.add(e.getKey());
				args.add(e.getValue());
			}
		}
		// Returns null rather than an empty string, so an empty filter leads to a query with no
		// WHERE at all.
		return where.length() > 0 ? where.toString() : null;
	}

	/**
	 * Logs the failure and records ERR_DB with the exception text in the caller's out parameter.
	 * Callers then return a neutral value: 0, null or false.
	 */
	private static void fail(RpcErrorState err, Exception e) {
		Log.e(TAG, e, "books request failed");
		err.set(RpcErrorState.ERR_DB, e.toString());
	}

	private final BooksRequest.Stub mBooksRequest = new BooksRequest.Stub() {
		@Override
		public void openDb(RpcErrorState err) {
			try {
				db();
				synchronized (mDbLock) {
					mDbClients++;
				}
			} catch (RuntimeException e) {
				fail(err, e);
			}
		}

		@Override
		public void closeDb(RpcErrorState err) {
			synchronized (mDbLock) {
				// A closeDb at zero is ignored. The connection closes only when the last counted
				// client leaves.
				if (mDbClients > 0 && --mDbClients == 0 && mDb != null) {
					mDb.close();
					mDb = null;
				}
			}
		}

		@Override
		public int getCountBooks(SortFilterState filter, boolean realOnly, RpcErrorState err) {
			try {
				List<String> args = new ArrayList<String>();
				String where = filterWhere(filter, args);
				// A null where counts every book. The args are the filter's name/value pairs in
				// clause order.
				return (int)DatabaseUtils.queryNumEntries(db(), "books", where, args.toArray(new String[0]));
			} catch (RuntimeException e) {
				fail(err, e);
				return 0;
			}
		}

		@Override
		public long[] getBooks(int offset, int count, SortFilterState filter, boolean realOnly, RpcErrorState err) {
			try {
				List<String> args = new ArrayList<String>();
				String where = filterWhere(filter, args);
				// The LIMIT and OFFSET placeholders follow the filter args, in the order they
				// appear in the SQL; e.g. offset 40 and count 20 give the 41st to 60th matching
				// rows by _id.
				args.add(Integer.toString(count));
				args.add(Integer.toString(offset));
				Cursor c = db().rawQuery("SELECT _id FROM books" + (where == null ? "" : " WHERE " + where)
						+ " ORDER BY _id LIMIT ? OFFSET ?", args.toArray(new String[0]));
				try {
					long[] ids = new long[c.getCount()];
					for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
					return ids;
				} finally {
					c.close();
				}
			} catch (RuntimeException e) {
				fail(err, e);
				return null;
			}
		}

		@Override
		public BookT[] getRealBooksWithRealTags(long[] ids, boolean withPaths, String[] tagNames, RpcErrorState err) {
			try {
				SQLiteDatabase db = db();
				List<String> names = tagNames == null ? null : Arrays.asList(tagNames);
				List<BookT> books = new ArrayList<BookT>();
				for (long id : ids) {
					String[] args = {Long.toString(id)};
					Cursor c = db.rawQuery("SELECT path, error_count FROM books WHERE _id = ?", args);
					try {
						// An id with no row is skipped, so the result can be shorter than ids. It
						// holds the found books in the order of ids.
						if (!c.moveToFirst()) continue;
						books.add(new BookT(id, c.getInt(1), withPaths ? new String[] {c.getString(0)} : new String[0]));
					} finally {
						c.close();
					}
					// Reached only after the book was added just above, so the last element is
					// this book.
					BookT book = books.get(books.size() - 1);
					c = db.rawQuery("SELECT name, value FROM tags WHERE book_id = ?", args);
					try {
						while (c.moveToNext())
							if (names == null || names.contains(c.getString(0))) book.putRealTag(c.getString(0), c.getString(1));
					} finally {
						c.close();
					}
				}
				return books.toArray(new BookT[books.size()]);
			} catch (RuntimeException e) {
				fail(err, e);
				return null;
			}
		}

		@Override
		public boolean fileWasDeleted(String absPath, boolean notify, RpcErrorState err) {
			try {
				SQLiteDatabase db = db();
				long id = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(_id), -1) FROM books WHERE path = ?", new String[] {absPath});
				// Returns true only when a row with exactly this path existed and was deleted
				// together with its tags.
				return id >= 0 && deleteBook(db, id) > 0;
			} catch (RuntimeException e) {
				fail(err, e);
				return false;
			}
		}
	};

	private final IDataHolderService.Stub mDataHolder = new IDataHolderService.Stub() {
		@Override
		public void putString(String key, String data) {
			synchronized (mStrings) {
				mStrings.put(key, data);
			}
		}

		@Override
		public String getString(String key) {
			synchronized (mStrings) {
				return mStrings.get(key);
			}
		}

		@Override
		public void removeString(String key) {
			synchronized (mStrings) {
				mStrings.remove(key);
			}
		}

		@Override
		public void sendGoogleAnaliticsEvVal(String actionType, String actionText, String actionValue, long count) {
			GA_TrackerCommands.sendEvent(actionType, actionText, actionValue, count);
		}

		@Override
		public void sendGoogleAnaliticsEvent(String actionType, String actionText, String actionValue) {
			// Same forwarding as the call above, with a null count for an event that has no value.
			GA_TrackerCommands.sendEvent(actionType, actionText, actionValue, null);
		}

		@Override
		public void sendGoogleAnaliticsTiming(String timingCateg, String timeName, String timeStamp, long time) {
			GA_TrackerCommands.sendTiming(timingCateg, timeName, timeStamp, time);
		}
	};
}
