/*
 * Collects application-wide string constants: fully qualified activity class names, process names
 * formed by appending a suffix to PACK, an account token type, external folder and database file
 * names, the preferences file name, and intent and string prefixes. It has no behaviour and holds
 * no mutable state; every member is a static final field.
 */
package com.cyvevo.books;

/**
 * Class to store application wide constants
 */
public class AppConst {

	/** Package of elefant reader */
	public static final String PACK = "com.elefant.reader2";
	
	/**
	 * Activity class names are kept as plain strings rather than class references, so renaming or
	 * moving any of these classes means changing the matching value here by hand.
	 */
	public static final String CLASSNAME_OPDS_ACTIVITY = "com.cyvevo.opds.OpdsActivity";

	public static final String CLASSNAME_ABOUT_ACTIVITY = "com.cyvevo.bookutils.activities.AboutActivity";
	
	public static final String CLASSNAME_STORE_START_PAGE_ACTIVITY = "com.cyvevo.bookland.mvc.controller.activity.StartPageActivity";
	public static final String CLASSNAME_BOOKSTALL_LIBRARY_ACTIVITY = "com.cyvevo.bookstall.LibraryActivity";
	public static final String CLASSNAME_BOOKSTALL_FOLDER_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.FoldersActivity";
	public static final String CLASSNAME_LIBRARY_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity";
	public static final String CLASSNAME_OPDS_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.settings.OpdsSettingsActivity";
	public static final String CLASSNAME_READ_RATE_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity";
	public static final String CLASSNAME_READ_RATE_SHARE_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity";
	public static final String CLASSNAME_ADOBE_ACSM_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmAcsmActivity";
	public static final String CLASSNAME_ADOBE_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity";
	public static final String CLASSNAME_START_ACTIVITY = "com.cyvevo.reader.StartActivity";
	
	public static final String CLASSNAME_VIEWER_READER_ACTIVITY = "com.cyvevo.bookviewer.ReaderActivity";
	public static final String CLASSNAME_VIEWER_WEB_VIEW_ACTIVITY = "com.cyvevo.bookviewer.WebViewActivity";

	//Default process name
	public static final String PROCNAME_DEFAULT = "com.elefant.reader2";
	//Books scanner process.
	public static final String PROCNAME_SCANNER = PACK + ":scanner";
	//App widgets process.
	public static final String PROCNAME_APPWIDGETS = PACK + ":appwidgets";
	//Thumbnail generator process.
	public static final String PROCNAME_GENERATOR_THUMBS = PACK + ":generator_thumbs";

	/**
	 * Built as PACK + ".store", so it follows any change to PACK.
	 */
	public static final String STORE_ACCOUNT_AUTH_TOKEN_TYPE = PACK + ".store";

	/**
	 * Package-private constructor; the class only holds static fields and is not meant to carry
	 * instance state.
	 */
	AppConst() {}

	/*
	 * External booksfolder will be {ExternalStorage}/{EXTERNAL_BOOKS_DIR_NAME}
	 * resources will be  {ExternalStorage}/{EXTERNAL_BOOKS_DIR_NAME}/{EXTERNAL_RESOURCE_DIR_NAME}
	 */
	public static final String EXTERNAL_BOOKS_DIR_NAME = "ElefantReader";
	/**
	 * Starts with a dot, the usual hidden-entry convention on Unix-like file systems; per the
	 * comment above, it sits inside the external books folder.
	 */
	public static final String EXTERNAL_RESOURCE_DIR_NAME = ".elefant";

	public static final String BOOKS_DB_FILENAME = "allbooks.db";
	
	//Preferences file name
	public static final String SHARED_PREF_NAME = "settings";

	/**
	 * These prefixes are written out literally rather than built from PACK, so they do not follow
	 * a change to PACK.
	 */
	public static final String BEGIN_STRING_OPDS = "com.elefant.reader2.opds";
	public static final String BEGIN_INTENT_SCANNER = "com.elefant.reader2.bookscanner";
	public static final String BEGIN_INTENT_DATAHOLDER = "com.elefant.reader2.books.dataholder";
	public static final String BEGIN_STRING_STORE = "com.elefant.reader2.bookland";

}
