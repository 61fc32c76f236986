/*
 * Stores widget cover rows in one SQLite table and serves them through the ContentProvider
 * interface. Every call works on that one table, whatever the URI says. The URI only decides which
 * observers hear about a change. Writes notify on the caller's URI, and queries register their
 * cursor on it, so a cursor queried on the same URI sees the change.
 */
package com.cyvevo.appwidgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Covers of the books shown by app widgets: one row per book and widget component, with the path
 * of its generated cover image (null until GeneratorThumbnailService makes it).
 */
public class CoverProvider extends ContentProvider {

	public static final String AUTHORITY = "com.elefant.reader2.appwidgets.covers";
	private static final String TABLE = "covers";
	public static final Uri DATA_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

	private SQLiteOpenHelper mHelper;

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, "covers.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " book_id INTEGER NOT NULL, component_name TEXT NOT NULL, cover_path TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection and selection go straight to SQLite. The URI's path, including any appended
		// id, does not filter rows.
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.elefant.cover";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert returns null and
		// notifies nobody.
		if (id < 0) return null;
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned URI is DATA_URI with the new row id appended, for example ending in
		// /covers/7 for id 7. This holds even when the caller inserted through another URI.
		return Uri.withAppendedPath(DATA_URI, Long.toString(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		// Nothing is notified when no row matched, so observers do not requery after a delete that
		// changed nothing.
		if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
		if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}
}
