/*
 * Serves five SQLite tables through a content provider, routing each URI to a table and, for
 * single-row URIs, to one row. UriMatcher codes below 100 mark a single row; query, update and
 * delete then put an _id test in front of the caller's selection, built in the shared mSelection
 * buffer. Writes open an immediate transaction and send a change notification only when the caller
 * asks for one, through non-null selectionArgs or the TRANSACTION key in insert values. applyBatch
 * wraps a whole batch in one transaction, and getNormalTableName maps every matched code, item or
 * table, to its table name.
 */
package com.cyvevo.opds.db.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cyvevo.opds.db.data.DataTables.Category;
import com.cyvevo.opds.db.data.DataTables.Entry;
import com.cyvevo.opds.db.data.DataTables.Feed;
import com.cyvevo.opds.db.data.DataTables.Link;
import com.cyvevo.opds.db.data.DataTables.Page;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {
	/**
	 * Key a caller puts into insert values to ask for a transaction and a change notification;
	 * insert removes it before writing, so it never reaches the table as a column.
	 */
	public static final String TRANSACTION = "transaction";
	
	private static final String _AND_ = " AND ";
	private static final String _EQUALS_ = " = ";
	private static final String BEGIN_IMMEDIATE_TRANSACTION = "begin immediate transaction";
	private static final String COMMIT_IMMEDIATE_TRANSACTION = "commit transaction";
	private static final String ROLLBACK_TRANSACTION = "rollback transaction";
	private static final String PRAGMA_SYNCHRONOUS_OFF = "PRAGMA synchronous=OFF";
	// Single-row URIs (codes below URI_GROUP_DIR)
	private static final int URI_GROUP_ITEM = 50;
	private static final int URI_FEED_ITEM = 51;
	private static final int URI_ENTRY_ITEM = 52;
	private static final int URI_CATEGORY_ITEM = 54;
	private static final int URI_LINK_ITEM = 56;
	// Whole-table URIs
	private static final int URI_GROUP_DIR = 100;
	private static final int URI_FEED_DIR = 101;
	private static final int URI_ENTRY_DIR = 102;
	private static final int URI_CATEGORY_DIR = 104;
	private static final int URI_LINK_DIR = 106;

	/**
	 * Maps each table path to its table code and each path/number to its item code; an unknown URI
	 * yields NO_MATCH, which is -1 and so also falls below URI_GROUP_DIR.
	 */
	static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(DataTables.AUTHORITY, Page.TABLE_NAME, URI_GROUP_DIR);
		sUriMatcher.addURI(DataTables.AUTHORITY, Page.TABLE_NAME + "/#", URI_GROUP_ITEM);
		sUriMatcher.addURI(DataTables.AUTHORITY, Feed.TABLE_NAME, URI_FEED_DIR);
		sUriMatcher.addURI(DataTables.AUTHORITY, Feed.TABLE_NAME + "/#", URI_FEED_ITEM);
		sUriMatcher.addURI(DataTables.AUTHORITY, Entry.TABLE_NAME, URI_ENTRY_DIR);
		sUriMatcher.addURI(DataTables.AUTHORITY, Entry.TABLE_NAME + "/#", URI_ENTRY_ITEM);
		sUriMatcher.addURI(DataTables.AUTHORITY, Category.TABLE_NAME, URI_CATEGORY_DIR);
		sUriMatcher.addURI(DataTables.AUTHORITY, Category.TABLE_NAME + "/#", URI_CATEGORY_ITEM);
		sUriMatcher.addURI(DataTables.AUTHORITY, Link.TABLE_NAME, URI_LINK_DIR);
		sUriMatcher.addURI(DataTables.AUTHORITY, Link.TABLE_NAME + "/#", URI_LINK_ITEM);
	}

	/**
	 * Set in onCreate; every entry point calls getWritableDatabase on it and stores the result in
	 * mDb, which each call overwrites.
	 */
	private DataDatabaseHelper mDatabaseHelper;
	private StringBuilder mSelection = new StringBuilder();
	private SQLiteDatabase mDb;
	public DataProvider() {
	}
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		// mSelection is one buffer shared by all calls on this instance, so the calls that use it
		// are synchronized and every call clears it first.
		mSelection.setLength(0);
		final int match = sUriMatcher.match(uri);
		if (match < URI_GROUP_DIR) {
			final String id = uri.getLastPathSegment();
			mSelection.append(BaseColumns._ID);
			mSelection.append(_EQUALS_);
			mSelection.append(id);
			if (!TextUtils.isEmpty(selection)) {
				mSelection.append(_AND_);
				mSelection.append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			mSelection.append(selection);
		}
		mDb = mDatabaseHelper.getWritableDatabase();
		// A non-null selectionArgs only signals that a transaction is wanted
		boolean transaction = selectionArgs != null;
		if (transaction) {
			// Turning locking off and setting synchronous=OFF let SQLite skip waiting for disk
			// flushes, trading durability on power loss for faster writes.
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}
		int result = mDb.delete(getNormalTableName(match), mSelection.length()>0? mSelection.toString():null, null);
		if (transaction) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			// Observers hear of the change only on this transactional path; a plain delete returns
			// its row count with no notification.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int match = sUriMatcher.match(uri);
		// Inserting through a single-row URI is refused, and so is inserting through an unmatched
		// one, since NO_MATCH is -1.
		if (match < URI_GROUP_DIR) {
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		mDb = mDatabaseHelper.getWritableDatabase();
		boolean transaction = values.containsKey(TRANSACTION);
		if (transaction) {
			// The flag must leave values before insert, or SQLite would look for a column named
			// transaction.
			values.remove(TRANSACTION);
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}
		long id = mDb.insert(getNormalTableName(match), null, values);
		if (transaction) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert into .../Entry yields
		// .../Entry/-1 rather than an exception.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public boolean onCreate() {
		mDatabaseHelper = new DataDatabaseHelper(getContext());
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		mSelection.setLength(0);
		final int match = sUriMatcher.match(uri);
		if (match < URI_GROUP_DIR) {
			final String id = uri.getLastPathSegment();
			mSelection.append(BaseColumns._ID);
			mSelection.append(_EQUALS_);
			mSelection.append(id);
			if (!TextUtils.isEmpty(selection)) {
				mSelection.append(_AND_);
				mSelection.append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			mSelection.append(selection);
		}
		mDb = mDatabaseHelper.getWritableDatabase();
		mDb.setLockingEnabled(false);
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		Cursor result = mDb.query(getNormalTableName(match), projection,
				mSelection.length()>0? mSelection.toString():null, null, null, null, sortOrder);
		// The selectionArgs values are not bound into the query; a non-null array only makes the
		// cursor watch uri, so writes that notify this uri reach it.
		if (selectionArgs != null) {
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return result;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		mSelection.setLength(0);
		final int match = sUriMatcher.match(uri);
		if (match < URI_GROUP_DIR) {
			final String id = uri.getLastPathSegment();
			mSelection.append(BaseColumns._ID);
			mSelection.append(_EQUALS_);
			mSelection.append(id);
			if (!TextUtils.isEmpty(selection)) {
				mSelection.append(_AND_);
				mSelection.append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			mSelection.append(selection);
		}
		mDb = mDatabaseHelper.getWritableDatabase();
		// As in delete, a non-null selectionArgs asks for a transaction and a notification; the
		// update itself uses only the where clause built in mSelection.
		boolean transaction = selectionArgs != null;
		if (transaction) {
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}
		int result = mDb.update(getNormalTableName(match), values, mSelection.length()>0? mSelection.toString():null, null);
		if (transaction) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		mDb = mDatabaseHelper.getWritableDatabase();
		mDb.setLockingEnabled(false);
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		// The whole batch runs inside one immediate transaction. Operations in it must not carry
		// the transaction flag or non-null selectionArgs, because SQLite rejects a BEGIN nested
		// inside an open transaction. No change notification is sent for the batch. A failing
		// operation rolls the whole batch back.
		try {
			// super.applyBatch runs each operation through this provider's insert, update and
			// delete, collecting one result per operation.
			ContentProviderResult[] result = super.applyBatch(operations);
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			return result;
		} catch (Exception e) {
			// The rollback ends the transaction begun above before the exception, including an
			// OperationApplicationException from a failed operation, goes back to the caller.
			mDb.execSQL(ROLLBACK_TRANSACTION);
			throw e;
		}
	}
	/**
	 * Both the item code and the table code of a table map to the same name; NO_MATCH or any other
	 * code throws IllegalArgumentException, which is how delete, query and update reject an
	 * unknown URI.
	 */
	private String getNormalTableName(final int match) {
		switch (match) {
		case URI_GROUP_ITEM:
		case URI_GROUP_DIR:
			return Page.TABLE_NAME;
		case URI_FEED_ITEM:
		case URI_FEED_DIR:
			return Feed.TABLE_NAME;
		case URI_ENTRY_ITEM:
		case URI_ENTRY_DIR:
			return Entry.TABLE_NAME;
		case URI_CATEGORY_ITEM:
		case URI_CATEGORY_DIR:
			return Category.TABLE_NAME;
		case URI_LINK_ITEM:
		case URI_LINK_DIR:
			return Link.TABLE_NAME;
		default:
			throw new IllegalArgumentException("Wrong match: " + match);
		}
	}
}
