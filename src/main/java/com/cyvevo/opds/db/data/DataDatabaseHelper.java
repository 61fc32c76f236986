/*
 * Creates and upgrades the OPDS data database by handing the SQLiteDatabase to each DataTables
 * class, always in the order Page, Feed, Entry, Category, Link.
 */
package com.cyvevo.opds.db.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the OPDS data database. Version 2 added Entry's publisher column.
 */
public class DataDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "opds_data.db";
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file. A new file gets
	 * onCreate, and an older file gets onUpgrade(old, 2).
	 */
	private static final int DATABASE_VERSION = 2;

	public DataDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DataTables.Page.onCreate(db);
		DataTables.Feed.onCreate(db);
		DataTables.Entry.onCreate(db);
		DataTables.Category.onCreate(db);
		DataTables.Link.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table sees every upgrade, and each DataTables class decides which old versions
		// need work.
		DataTables.Page.onUpgrade(db, oldVersion, newVersion);
		DataTables.Feed.onUpgrade(db, oldVersion, newVersion);
		DataTables.Entry.onUpgrade(db, oldVersion, newVersion);
		DataTables.Category.onUpgrade(db, oldVersion, newVersion);
		DataTables.Link.onUpgrade(db, oldVersion, newVersion);
	}
}
