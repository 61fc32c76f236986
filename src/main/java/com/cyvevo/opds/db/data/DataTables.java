/*
 * Defines the provider authority, the content URI of each table and the SQLite schema of five
 * tables: Page, Feed, Entry, Category and Link. Each nested class pairs its column-name constants
 * with a CREATE statement and static onCreate and onUpgrade hooks that take an open database.
 * Integer columns named _pageId, _feedId, _entryId and _catalogId default to -1 when not set.
 * Queries and ContentValues use the column-name strings, so these must match the stored schema.
 */
package com.cyvevo.opds.db.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.LinkType;

public class DataTables {
	public DataTables() {
	}
	/**
	 * Must equal the authority the provider is registered under, since every CONTENT_URI and the
	 * provider's UriMatcher are built from it.
	 */
	public static final String AUTHORITY = "com.elefant.reader2.opds.provider.opds_data";
	
	public static final Uri[] CONTENT_URIS = {Link.CONTENT_URI, Category.CONTENT_URI, Entry.CONTENT_URI, Feed.CONTENT_URI, Page.CONTENT_URI};

	public static final class Page {
		public static final String TABLE_NAME = "Page";
		public static final String ID = "_id";
		
		public static final String URL = "url";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String NEXT = "next";
		public static final String _CATALOG_ID = "_catalogId";
		public static final String _PAGE_ID = "_pageId";
		/**
		 * Holds one of the STATE_ codes below; new rows start at 0, STATE_IDLE.
		 */
		public static final String STATE = "state";

		public static final int STATE_IDLE = 0;
		public static final int STATE_PREPARED = 1;
		public static final int STATE_STARTED = 2;
		public static final int STATE_COMPLETED = 3;
		public static final int STATE_FAILED = 4;
		public static final int STATE_UNAUTORIZED = 5;

		/**
		 * Expands to: create table Page (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, next
		 * INTEGER DEFAULT 0, _catalogId INTEGER DEFAULT -1, _pageId INTEGER DEFAULT -1, state
		 * INTEGER DEFAULT 0);
		 */
		private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ URL + " TEXT, "
				+ NEXT + " INTEGER DEFAULT 0, "
				+ _CATALOG_ID + " INTEGER DEFAULT -1, "
				+ _PAGE_ID + " INTEGER DEFAULT -1, "
				+ STATE + " INTEGER DEFAULT 0);";
		/**
		 * Runs the CREATE statement on a new database; calling it when the table already exists
		 * makes SQLite throw, since the statement has no IF NOT EXISTS.
		 */
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}
		/**
		 * Left empty, so Page keeps the same schema across versions.
		 */
		public static void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
		}
	}
	public static final class Feed {
		public static final String TABLE_NAME = "Feed";
		public static final String ID = "_id";

		public static final String URL = "url";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String _PAGE_ID = "_pageId";

		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";
		private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ URL + " TEXT, "
				+ TITLE + " TEXT, "
				+ TITLE_TAG_CONTAINS + " INTEGER DEFAULT 0, "
				+ _PAGE_ID + " INTEGER DEFAULT -1);";
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}
		public static void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
		}
	}
	public static final class Entry {
		public static final String TABLE_NAME = "Entry";
		public static final String ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String _FEED_ID = "_feedId";
		public static final String _PAGE_ID = "_pageId";
		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";
		public static final String CONTENT = "content";
		public static final String CONTENT_TAG_CONTAINS = "contentTagContains";
		public static final String THUMBNAIL = "thumbnail";
		public static final String IMAGE = "image";
		public static final String HOST = "host";
		public static final String LANGUAGE = "language";
		public static final String RIGHTS = "rights";
		public static final String CONTRIBUTOR = "contributor";
		public static final String PUBLISHER = "publisher";
		/**
		 * The value is the stored column name and is used as it stands; changing it would stop
		 * matching tables already created with it.
		 */
		public static final String PUBLISHED = "publicshed";
		public static final String ISSUED = "issued";
		public static final String KIND = "kind"; // 0-feed/1-book
		/**
		 * New Entry rows take kind -1, KIND_NONE, until a kind is written.
		 */
		public static final int KIND_NONE = -1;
		public static final int KIND_FEED = 0;
		public static final int KIND_BOOK = 1;

		public static final String AUTHORS = "authors";
		public static final String INFO_FORMATS = "infoFormats";
		public static final String MIME_TYPE_FORMATS = "mimeTypeFormats";
		public static final String ISBNS = "isbns";
		public static final String EXTENTS = "extents";
		public static final String CATEGORIES = "categories";
		public static final String PRICE = "price";
		public static final String _CATALOG_ID = "_catalogId";

		/**
		 * Already includes the publisher column, so a fresh database gets it here while older ones
		 * get it from onUpgrade.
		 */
		private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TITLE + " TEXT, "
				+ TITLE_TAG_CONTAINS + " INTEGER DEFAULT 0, "
				+ CONTENT + " TEXT, "
				+ CONTENT_TAG_CONTAINS + " INTEGER DEFAULT 0, "
				+ THUMBNAIL + " TEXT, "
				+ IMAGE + " TEXT, "
				+ HOST + " TEXT, "
				+ LANGUAGE + " TEXT, "
				+ RIGHTS + " TEXT, "
				+ CONTRIBUTOR + " TEXT, "
				+ PUBLISHER + " TEXT, "
				+ PUBLISHED + " TEXT, "
				+ ISSUED + " TEXT, "
				+ KIND + " INTEGER DEFAULT -1, "
				+ AUTHORS + " TEXT, "
				+ INFO_FORMATS + " TEXT, "
				+ MIME_TYPE_FORMATS + " TEXT, "
				+ ISBNS + " TEXT, "
				+ EXTENTS + " TEXT, "
				+ CATEGORIES + " TEXT, "
				+ PRICE + " TEXT, "
				+ _CATALOG_ID + " INTEGER DEFAULT -1, "
				+ _FEED_ID + " INTEGER DEFAULT -1, "
				+ _PAGE_ID + " INTEGER DEFAULT -1);";
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}
		public static void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
			// A database at version 1 gains the publisher column through ALTER TABLE; from version
			// 2 on nothing runs, which matters because adding an existing column again makes
			// SQLite fail.
			if (oldVersion < 2) {
				String stmt = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PUBLISHER + " TEXT";
				db.execSQL(stmt);
			}
		}
	}
	public static final class Category {
		public static final String TABLE_NAME = "Category";
		public static final String ID = "_id";
		public static final String LABEL = "label";
		public static final String TERM = "term";
		public static final String _ENTRY_ID = "_entryId";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String _PAGE_ID = "_pageId";
		/**
		 * Each row points to its entry and page through _entryId and _pageId, both -1 when unset.
		 */
		private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LABEL + " TEXT, "
				+ TERM + " TEXT, "
				+ _ENTRY_ID + " INTEGER DEFAULT -1, "
				+ _PAGE_ID + " INTEGER DEFAULT -1);";
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}
		public static void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
		}
	}
	public static final class Link {
		public static final String TABLE_NAME = "Link";
		public static final String ID = "_id";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String HREF = "href";
		public static final String HREF_TYPE =  "hrefType";
		public static final String LINK_TYPE = "linkType";
		public static final String DATA_TYPE = "dataType";
		public static final String TITLE = "title";
		public static final String FACET_GROUP = "facetGroup";
		public static final String _FEED_ID = "_feedId";
		public static final String _ENTRY_ID = "_entryId";
		public static final String _PAGE_ID = "_pageId";
		public static final String PRICES = "prices";
		/**
		 * The defaults for hrefType and linkType are enum ordinals, HrefType.EMPTY and
		 * LinkType.UNKNOWN, so reordering either enum changes what stored integers mean and the
		 * default of tables created afterwards.
		 */
		private static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ HREF + " TEXT, "
				+ HREF_TYPE + " INTEGER DEFAULT " + HrefType.EMPTY.ordinal() + ", "
				+ LINK_TYPE + " INTEGER DEFAULT " + LinkType.UNKNOWN.ordinal() + ", "
				+ DATA_TYPE + " TEXT, "
				+ TITLE + " TEXT, "
				+ FACET_GROUP + " TEXT, "
				+ PRICES + " TEXT, "
				+ _FEED_ID + " INTEGER DEFAULT -1, "
				+ _ENTRY_ID + " INTEGER DEFAULT -1, "
				+ _PAGE_ID + " INTEGER DEFAULT -1);";
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}
		public static void onUpgrade(SQLiteDatabase db, int oldVersion,	int newVersion) {
		}
	}
}
