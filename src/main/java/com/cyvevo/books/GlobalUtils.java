/*
 * Holds process-wide startup state and shared helpers, keyed off the Application that initGlobals
 * stores in sApplication. initGlobals runs once per process. It records the package version and
 * checks it against the version saved in default preferences. If resources and the database are
 * out of date, it only sets initializationError; otherwise it loads the native libraries, starts
 * the native plugins and loads MIME types and translations. doMigration, called later in the main
 * process with a progress callback, copies assets, migrates the database, generates font config,
 * saves the new version and then does the same loading. Callers check getInitializationError,
 * where null means ready; the native wrappers need the libraries loaded first.
 */
package com.cyvevo.books;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvevo.books.dataholder.DataHolderConnector;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.fonts.FontFileInfo;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.readrate.RRBookIdRequest;
import com.cyvevo.test.TestsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.apps.ui.theme.model.ColorInfo;
import net.apps.ui.theme.model.ThemeInfo;

import org.xmlpull.v1.XmlPullParserException;

/*
 * Некоторые глобальные вещи от начальной загрузки приложения
 */
public class GlobalUtils {

    // Параметры для запуска сканнера.
    public static final String ACTION_SCANNER_SCAN = "com.elefant.reader2.bookscanner.action.SCANNER_SCAN";
    /**
     * Sent as the EXTRA_ACTION value of an ACTION_SCANNER_SCAN intent in
     * launchBookscannerServiceForce, not as an intent action of its own.
     */
    public static final String ACTION_SCAN_FORCE = "com.elefant.reader2.bookscanner.action.SCAN_FORCE";
    public static final String ACTION_SCANNER_RESCAN_FORCE = "com.elefant.reader2.bookscanner.action.SCANNER_RESCAN_FORCE";
    public static final String ACTION_SCANNER_SCAN_FILE = "com.elefant.reader2.bookscanner.action.SCANNER_SCAN_FILE";
    public static final String ACTION_SCANNER_SCAN_FILE_COMPLETED = "com.elefant.reader2.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED";
    /**
     * Key of a Bundle that scanFile fills with tag values keyed by BookTags.name().
     */
    public static final String EXTRA_SCANNER_SCAN_FILE_TAGS = "com.elefant.reader2.bookscanner.extra.SCANNER_SCAN_FILE_TAGS";
    /**
     * Key of a Bundle that scanFile fills with free-form key/value pairs copied from the caller's
     * map.
     */
    public static final String EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS = "com.elefant.reader2.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS";
    public static final String EXTRA_SCANNER_SCAN_FILE_SCANNED = "com.elefant.reader2.bookscanner.extra.SCANNER_SCAN_FILE_SCANNED";

    
    // Все параметры используемые для запуска ридера
    public static final String EXTRA_START_INTENT = "reader_start_intent";
    public static final String EXTRA_LAUNCH_REDER_FROM = "launch.reader.from";
    public static final String EXTRA_LAUNCH_REDER_LOCATION = "launch.reader.location";
    public static final String EXTRA_LAUNCH_READER_ONLY = "launch.reader.only";
    // Бродкаст говорени о том что сменилась локаль
    public static final String ACTION_LOCALE_CHANGED = "com.elefant.reader2.intent.action.LOCALE_CHANGED";
    public static final String ACTION_DOCUMENT_LOADED = "com.elefant.reader2.action.DOCUMENT_LOADED";
    public static final String ACTION_DOCUMENT_ERROR = "com.elefant.reader2.action.DOCUMENT_ERROR"; 
	public static final String ACTION_BOOK_SCANNER_ADD_NEW_BOOK = "com.elefant.reader2.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK";
    public static final String EXTRA_NUM_BOOK_PORTION = "num_book_portion";
	public static final String ACTION_BOOK_SCANNER_SCAN_COMPLETE = "com.elefant.reader2.bookscanner.action.BOOK_SCANNER_COMPLETE";
    public static final String ACTION_BOOK_SCANNER_SCAN_START = "com.elefant.reader2.bookscanner.action.BOOK_SCANNER_START";
    /**
     * Extra key that carries a sub-action string inside a scanner intent.
     */
    public static final String EXTRA_ACTION = "action";

    /**
     * Reason codes held by InitializationError.reason: 1 when no version was saved yet, 2 when the
     * saved version differs, 3 when the database storage is not mounted, 4 when initGlobals runs a
     * second time, 5 when native plugin start-up returns false, 6 when database migration returns
     * false.
     */
    public static final int INIT_MSG_NEED_INITIALIZATION = 1;
    public static final int INIT_MSG_NEED_MIGRATION = 2;
    public static final int INIT_MSG_NEED_SDCARD = 3;
    public static final int INIT_MSG_ERR_INITIALIZED = 4;
    public static final int INIT_MSG_ERR_NATIVE_LIBS = 5;
    public static final int INIT_MSG_ERR_DATABADE = 6;
	public static final String TAG_SERVER_BOOK_ID = "doc.bookland.book_id";
	public static final String TAG_SERVER_BOOK_IS_SAMPLE = "doc.tea.book_is_sample";

    // Библиотеки
    public static final String LIB_GNUSTL_SHARED = "gnustl_shared";
    /**
     * initGlobals and doMigration load gnustl_shared, pb_reader and pbbookshelf_jni in that order
     * before any native method of this class is called.
     */
    public static final String LIB_PB_READER = "pb_reader";
    public static final String LIB_PBBOOKS_JNI = "pbbookshelf_jni";
    public static final String LIB_PBBOOKVIEWER_JNI = "pbbookviewer_jni";

    private static final String TAG = "GlobalUtils";
    
    /**
     * Starts non-null so a caller that asks before initGlobals has run sees an error; it becomes
     * null only after a successful start-up or at the start of doMigration.
     */
    private static Throwable initializationError = new ExceptionInInitializerError("Not initialized yet");
    /**
     * Holds only the last four decimal digits of the package version code, so it is always in
     * 0..9999.
     */
    private static int versionCode;
    private static String versionName;
    private static final String DRM_DOWNLOAD_FOLDER_NAME = "download_drm";

    /**
     * Set once by initGlobals and passed to the native plugins; null before that.
     */
    private static String sNativeLibraryDir;
    /**
     * Read from the native property "app.profile"; an empty or missing value becomes "default".
     */
    private static String sProfileName;
    /**
     * Set only in processes other than the main, scanner and thumbnail-generator ones; it stays
     * null in those three.
     */
    private static DataHolderConnector dhConnector;

    /**
     * sMimeTypes and sTranslations are filled by loadMimeTypes and loadTranslations, so the
     * lookups that use them must run after a successful start-up.
     */
    private static MimeTypes sMimeTypes;
    private static Translations sTranslations;
    /*
     * Здесь хранится ссылка на applicationContext
     */
    private static Application sApplication;

    /*
     * Ошибка инициализации системы
     */
    public static class InitializationError extends IllegalStateException {
        /**
         * One of the INIT_MSG_* codes, which the caller reads after an instanceof check on
         * getInitializationError.
         */
        public final int reason;

        public InitializationError(int _reason) {
            reason = _reason;
        }

    }

    /**
     * Возвращаемую ошибку надо интерпретировать ниже в условиях c instanceof
     * 
     * @return null - если все прошло нормально, кастящийся в IllegalStateException
     *         - если есть ошибка
     */
    public static Throwable getInitializationError() {
        // May hold an InitializationError with a reason code, or any other Throwable that the
        // start-up catch blocks stored.
        return initializationError;
    }

	/**
	 * Called once from the Application with itself as context. It decides between "needs
	 * migration" and "ready to load", fills the static fields and leaves the outcome in
	 * initializationError instead of throwing. In processes other than the main one, a pending
	 * migration makes it exit the VM.
	 */
	@SuppressLint("NewApi")
	public static void initGlobals(Application context) {
		try {
			// A second call throws code 4, which the catch below stores; sApplication keeps the
			// first Application.
			if (sApplication != null)
				throw new InitializationError(INIT_MSG_ERR_INITIALIZED);

			sApplication = context;

			// Не инициализируем рекорды если мы в процессе генерации или в процессе сканнера
			final String my_process_name = getMyProcessName();
			// The main process only starts tracking. The scanner and thumbnail-generator processes
			// do nothing here, and every other process binds a DataHolderConnector.
			if ("com.elefant.reader2".equals(my_process_name)) {
				GA_TrackerCommands.initializeGa(true);
			} else if ("com.elefant.reader2:scanner".equals(my_process_name)
					|| "com.elefant.reader2:generator_thumbs".equals(my_process_name)) {

			} else {
				dhConnector = new DataHolderConnector();
				dhConnector.bind();
			}
			
			try {
				// Set to empty first so the comparison with the saved name below still has a
				// string if the package lookup throws.
				versionName = "";
				int vc = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				// The raw code is split by decimal digits. For example vc 2031234 gives
				// versionCode 2031234 % 10000 = 1234, api 2031234 / 100000 = 20 and cpu (2031234 -
				// 2000000) / 10000 = 3; only versionCode is kept.
				versionCode = vc % 10000;
				int api = vc / 100000;
				int cpu = (vc - api * 100000) / 10000;
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				Log.i(TAG, "Version name '%s', code %d: api %d, cpu %d, version %d, ",
						versionName, vc, api, cpu, versionCode);
			} catch (PackageManager.NameNotFoundException e) {
			}
			
			// Before API 9 the native library path is built by hand from the package name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			    sNativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
			} else {
			    sNativeLibraryDir = "/data/data/"+context.getPackageName()+"/lib";
			}

			String dbfile = getDatabaseFile();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sApplication);
			// Version code and name saved by the last completed migration; 0 and "" mean none was
			// ever saved.
			int oldVersionCode = prefs.getInt("app_resources_version", 0);
			String oldVersionName = prefs.getString("app_resources_name", "");
			// Besides reporting whether storage is usable, this call creates the database's parent
			// directory when it is missing.
			boolean isDbStorageMounted = isDbStorageMounted();
			// Migration is needed only with storage mounted and when the saved code is lower, the
			// name differs, the database file is missing, or the saved code is 10000 or more.
			// Since versionCode is always below 10000, such a saved value can never match. For
			// example saved 1233 against current 1234 migrates.
			boolean needMigration = isDbStorageMounted && (
				oldVersionCode < versionCode || !versionName.equals(oldVersionName)
					|| !new File(dbfile).exists() || oldVersionCode >= 10000);
			
			if (needMigration) {
				Log.e(TAG, "Need to migrate from version " + oldVersionCode + " to " + versionCode);
				// Migration may run only in the process named after the package; any other process
				// sleeps 250 ms and ends the VM.
				if (!sApplication.getPackageName().equals(getMyProcessName())) {
					Log.e(TAG, "Cannot migrate in process " + getMyProcessName()
							+ "; starting StartActivity");
					Log.e(TAG, "Waiting for main migration process start...");
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.exit(0);
					// Reached only if System.exit returns.
					throw new Error("Cannot exit JVM");
				}
				// In the main process nothing more is loaded; code 1 for a first install, 2 for an
				// upgrade, and doMigration performs the work later.
				initializationError = new InitializationError(oldVersionCode == 0 
					? INIT_MSG_NEED_INITIALIZATION : INIT_MSG_NEED_MIGRATION);
			}
			else {
				// No migration is pending, so the native libraries are loaded right away, in the
				// order the plugins need.
				System.loadLibrary(LIB_GNUSTL_SHARED);
				System.loadLibrary(LIB_PB_READER);
				System.loadLibrary(LIB_PBBOOKS_JNI);
				
				String deviceId = Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
				// The secure ANDROID_ID may be null; the native side then gets an empty string.
				if (deviceId == null)
					deviceId = "";
				// The native plugins get the internal resources dir, the external resources dir,
				// the native library dir, the OS release, the device model and the device id;
				// false turns into code 5.
				if (!initBasePlugins0(getResourcesDir(), getExternalResourcesDir(), getNativeLibraryDir(),
						Build.VERSION.RELEASE, Build.MODEL, deviceId))
					throw new InitializationError(INIT_MSG_ERR_NATIVE_LIBS);
				
				// Reached with needMigration false. Because needMigration requires mounted
				// storage, an unmounted card always ends here with code 3.
				if (!isDbStorageMounted) {
					Log.e(TAG, "sdcard not mounted");
					initializationError = new InitializationError(INIT_MSG_NEED_SDCARD);
				} else {
					sProfileName = getAppPropertyValue0("app.profile");
					if (sProfileName == null || sProfileName.length() == 0)
						sProfileName = "default";

					// Cleared before the loaders run, so an exception from loadMimeTypes or
					// loadTranslations is caught below and replaces this null.
					initializationError = null;
					loadMimeTypes();
					loadTranslations();
					// The TestsHelper instance is created for its constructor's effects only; no
					// reference is kept.
					new TestsHelper(context);
				}
			}
		} catch (Throwable tr) {
		    Log.e(TAG, "catch tr=" + tr);
		    // Every failure, including InitializationError, ends up here; nothing is rethrown to
		    // the Application.
		    initializationError = tr;
			try {
				// Processes other than the main one pause 500 ms after a failure.
				if (!context.getPackageName().equals(getMyProcessName())) {
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {}
		}

	}
	
	
	/**
	 * Runs the pending migration in the main process and reports each step through callback as a
	 * string resource id with optional arguments. When nothing needs migrating, it only loads
	 * libraries, profile, MIME types and translations. Any failure is stored in
	 * initializationError and reported with init_msg_initialization_error instead of being thrown.
	 */
	public static void doMigration(InitProgressCallback callback) {
		// Cleared first so the code 1 or 2 left by initGlobals does not remain once this run
		// succeeds.
		initializationError = null;
		try {
			String dbfile = getDatabaseFile();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sApplication);
			int oldVersionCode = prefs.getInt("app_resources_version", 0);
			String oldVersionName = prefs.getString("app_resources_name", "");
			boolean isDbStorageMounted = isDbStorageMounted();
			// Recomputed with the same rule as initGlobals, because the preferences and files may
			// have changed since then.
			boolean needMigration = isDbStorageMounted && (
				oldVersionCode < versionCode || !versionName.equals(oldVersionName)
					|| !new File(dbfile).exists() || oldVersionCode >= 10000);
			
			if (needMigration) {
				if (oldVersionCode == 0)
					callback.onProgressMessage(R.string.init_msg_initializing_version,
							versionName);
				else
					callback.onProgressMessage(R.string.init_msg_migrating_to_version,
							versionName);
				Log.e(TAG, "Need to migrate from version " + oldVersionCode + " to " + versionCode);
				// This Error is caught by the Throwable handler below and reported through the
				// callback.
				if (!sApplication.getPackageName().equals(getMyProcessName()))
					throw new Error("Wrong migration process");
				Log.e(TAG, "Migrating in process " + getMyProcessName());

				callback.onProgressMessage(oldVersionCode == 0
						? R.string.init_msg_unpacking_resources
						: R.string.init_msg_updating_resources);
				// Copies the bundled assets into the resources dir before the native code that
				// reads them is started.
				checkResources();
			}
			
			callback.onProgressMessage(R.string.init_msg_loading_native_libs);
			// initGlobals skipped loading on the migration path, so the libraries are loaded here
			// before initBasePlugins0 and migrateDB0.
			System.loadLibrary(LIB_GNUSTL_SHARED);
			System.loadLibrary(LIB_PB_READER);
			System.loadLibrary(LIB_PBBOOKS_JNI);
			
			String deviceId = Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null)
				deviceId = "";
			if (!initBasePlugins0(getResourcesDir(), getExternalResourcesDir(), getNativeLibraryDir(),
					Build.VERSION.RELEASE, Build.MODEL, deviceId)) {
				throw new InitializationError(INIT_MSG_ERR_NATIVE_LIBS);
			}
			
			if (!isDbStorageMounted) {
				Log.e(TAG, "sdcard not mounted");
				initializationError = new InitializationError(INIT_MSG_NEED_SDCARD);
			} else {
				if (needMigration) {
					callback.onProgressMessage(oldVersionCode == 0
							? R.string.init_msg_creating_database
							: R.string.init_msg_migrating_database);
					// A false result from the native migration becomes code 6 and stops the
					// remaining steps.
					if (!migrateDB0(getDatabaseFile()))
						throw new InitializationError(INIT_MSG_ERR_DATABADE);
					// If a devicesalt file exists in the resources dir, it is deleted together
					// with the device, device.xml and activation.xml files next to it.
					File rdir = new File(getResourcesDir());
			        File devsalt = new File(rdir, "devicesalt");
			        if (devsalt.exists()) {
						devsalt.delete();
						new File(rdir, "device").delete();
						new File(rdir, "device.xml").delete();
						new File(rdir, "activation.xml").delete();
			        }
				}
				
	        
				if(needMigration) {
					callback.onProgressMessage(R.string.init_msg_scanning_fonts);
					// Fonts are scanned only when fonts.json is missing from the external
					// resources dir; checkResources copies its own fonts.json into the internal
					// resources dir, a different path.
					File fontJson = new File(getExternalResourcesDir() + "/fonts.json");
					if (!fontJson.exists()) {
		    			Log.i(TAG, "Generating font config files...");
		    			FontManagerAndroid fmgr = new FontManagerAndroid();
		        		fmgr.initialize();
		        		fmgr.updateConfig(); 
		        		Log.i(TAG, "Font config files generated!");
					}
				}
				
				if (needMigration) {
					callback.onProgressMessage(oldVersionCode == 0
							? R.string.init_msg_finishing_initialization
							: R.string.init_msg_finishing_migration);
					// The new version is saved only after every earlier step succeeded, so a
					// failure leaves the old values and the next start migrates again.
					SharedPreferences.Editor edit = prefs.edit();
				    edit.putInt("app_resources_version", versionCode);
				    edit.putString("app_resources_name", versionName);
				    edit.commit();
				    Log.i(TAG, "Migration complete!");
				    try {
						// Waits 300 ms after the commit before loading continues.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    Log.i(TAG, "Migration delay complete!");
				}
				
				// Loaded on both the migration and the plain path, once the native plugins are
				// running.
				sProfileName = getAppPropertyValue0("app.profile");
				if (sProfileName == null || sProfileName.length() == 0)
					sProfileName = "default";
				loadMimeTypes();
				loadTranslations();
			}

		} catch (Throwable tr) {
		    Log.e(TAG, "catch tr=" + tr);
		    initializationError = tr;
    		// The callback receives the Throwable's text as the format argument.
    		callback.onProgressMessage(R.string.init_msg_initialization_error, tr.toString());
		}
	}
	

	/**
	 * Проверяем, доступно ли хранилище с файлом базы; при необходимости
	 * создаём каталог для него
	 * @return true, если файл базы или его каталог доступны
	 */
    public static boolean isDbStorageMounted() {
        // Returns true when the card is mounted and either the database file, its existing parent,
        // or a parent that mkdirs just created is present; a path with no parent gives false.
        boolean exists;
        // Only the MEDIA_MOUNTED state counts; read-only and other states give false.
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mounted) {
            String path = getDatabaseFile();
            File dbFile = new File(path);
            if (dbFile.exists()) {
                exists = true;
            } else {
                File parent = dbFile.getParentFile();
                if (parent == null) {
                    exists = false;
                } else if (parent.exists()) {
                    exists = true;
                } else if (parent.mkdirs()) {
                    exists = true;
                } else {
                    exists = false;
                }
            }
        } else {
            exists = false;
        }
        return exists;
    }

    public static Application getApplication() {
    	// Null until initGlobals has run; most helpers below dereference it.
    	return sApplication;
    	
    }

    public static DataHolderConnector getDataHolderConnector() {
        // Null in the main, scanner and thumbnail-generator processes.
        return dhConnector;
    }

    public static int getVersionCode() {
        return versionCode;
    }


	/**
	 * Calls into native code, so the native libraries must already be loaded; unlike the setter,
	 * errors are not caught here.
	 */
	public static String getAppPropertyValue(String qname) {
		return getAppPropertyValue0(qname);
	}

	/**
	 * Any Throwable from the native setter, including a missing native method, is logged and
	 * swallowed.
	 */
	public static void setAppPropertyValue(String qname, String value) {
		try {
			setAppPropertyValue0(qname, value);
		} catch (Throwable t) {
			Log.e("reader_app", t, "Error setting property: " + qname);
		}
	}

	public static void saveAppSettings() {
		saveAppSettings0();
	}

	public static void loadAppSettings() {
		loadAppSettings0();
	}

	public static String[] getSupportedExtentions() {
		return getSupportedExtentions0();
	}

	public static String getHumanFrendlyMimeType(String mime) {
		return getHumanFrendlyMimeType0(mime);
	}

	public static String getMimeTypeFromHumanFrendly(String human_mime) {
		return getMimeTypeFromHumanFrendly0(human_mime);
	}

	public static Integer getNetTimeDelta() {
		return getNetTimeDelta0();
	}

    /**
     * Null until initGlobals has run.
     */
    public static String getNativeLibraryDir() {
        return sNativeLibraryDir;
    }

	public static String getProfileName() {
        // Falls back to "default" when no profile was loaded yet.
        return sProfileName == null ? "default" : sProfileName;
	}

	/**
	 * Starts ReaderDataService with the scan action and ACTION_SCAN_FORCE as its EXTRA_ACTION; the
	 * explicit class makes the action only a label for the service.
	 */
	public static void launchBookscannerServiceForce(Context context) {
		Intent scanIntent = new Intent(GlobalUtils.ACTION_SCANNER_SCAN);
		scanIntent.setClass(context, ReaderDataService.class);
		scanIntent.addCategory(Intent.CATEGORY_DEFAULT);
		scanIntent.putExtra(GlobalUtils.EXTRA_ACTION, GlobalUtils.ACTION_SCAN_FORCE);
		context.startService(scanIntent);
	}

	/**
	 * Starts ReaderDataService with the rescan action and no extras.
	 */
	public static void relaunchBookscannerServiceForce(Context context) {
		Intent scanIntent = new Intent(GlobalUtils.ACTION_SCANNER_RESCAN_FORCE);
		scanIntent.setClass(context, ReaderDataService.class);
		scanIntent.addCategory(Intent.CATEGORY_DEFAULT);
		context.startService(scanIntent);
	}

	/**
	 * Sends one file to ReaderDataService as a file Uri. Each tag map is packed into its own
	 * Bundle only when it is non-null and non-empty, so the service sees no extra for an empty
	 * map. BookTags keys are stored by enum name, for example a TITLE key becomes the string
	 * "TITLE".
	 */
	public static void scanFile(Context context, String filePath, Map<String, String> tagPairMap, Map<BookTags, String> tagMap) {
		Intent scanIntent = new Intent(GlobalUtils.ACTION_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		scanIntent.setClass(context, ReaderDataService.class);
		if (tagPairMap!= null && !tagPairMap.isEmpty()) {
			Bundle args = new Bundle();
			for (String key : tagPairMap.keySet()) {
				String value = tagPairMap.get(key);
				args.putString(key, value);
			};
			scanIntent.putExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS, args);
		}
		if (tagMap!= null && !tagMap.isEmpty()) {
			Bundle args = new Bundle();
			for (BookTags key : tagMap.keySet()) {
				String value = tagMap.get(key);
				args.putString(key.name(), value);
			};
			scanIntent.putExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAGS, args);
		}
		context.startService(scanIntent);
	}
	
	
	/*
     * Возвращаем mime для расширения
     */
    public static String getMimeType(String extension) {
        // sMimeTypes is set by initGlobals when no migration is needed, otherwise by doMigration.
        return sMimeTypes.getMimeType(extension);
    }

    /**
     * Returns true when the intent looks like a DRM license file. The intent type is checked
     * first; then the Uri: a file name ending in "acsm" for file, http and https schemes, or a
     * content provider display name ending in ".acsm". A Uri with an empty last segment or scheme
     * gives false before the content query.
     */
    public static boolean checkAdobeDrm(Intent intent, Context context) {

	    String mimeType = intent.getType();

		if(!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.adobe.adept+xml")) {
		    return true;
		}
		
		Uri uri = intent.getData();
		if (uri != null) {
			String lastPathSegmant = uri.getLastPathSegment();
			String scheme = uri.getScheme();
			if (TextUtils.isEmpty(lastPathSegmant) || TextUtils.isEmpty(scheme)){
				return false;
			}
			
            if (scheme.equals("file")) {
                // The file-scheme test lower-cases with the default locale and needs no dot, so
                // "book.ACSM" matches.
                if (lastPathSegmant.toLowerCase(Locale.getDefault()).endsWith("acsm")) {
                    return true;
                }
			} 
            if (scheme.equals("http") || scheme.equals("https")) {
            	String path = uri.getLastPathSegment();
				if (!TextUtils.isEmpty(path) && path.toLowerCase(Locale.getDefault()).endsWith("acsm")) {
					return true;
				}
			}
			// Queries the display name of the first row; an empty cursor makes getString throw,
			// which the catch logs and then false is returned.
			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
					try {
						String[] proj = { MediaStore.MediaColumns.DISPLAY_NAME };
						Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
						if(cursor != null) {
							try {
								int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
								cursor.moveToFirst();
								String fileName = cursor.getString(column_index);
								if(fileName != null && fileName.toLowerCase().endsWith(".acsm")) {
									return true;
								}
							} finally {
								cursor.close();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, e, "Error retrieving content of URI:"+uri);
					}
				}
			}

		
		return false;
    }
    
    @SuppressLint("NewApi")
    public static int getLauncherIconSize(Context context) {
    	int iconSize;
        // From API 11 the system's launcher large-icon size is used, below that the app's own
        // dimension resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            iconSize = am.getLauncherLargeIconSize();
        } else {
            iconSize = context.getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);

        }
        return iconSize;
    }

    public static String getExtension(String mimeType) {
        // Needs sMimeTypes, which start-up loads.
        return sMimeTypes.getExtension(mimeType);

    }
  

    /**
     * The target activity is named by class string within this package; FLAG_ACTIVITY_NEW_TASK
     * lets a non-Activity context start it.
     */
    public static void startAboutActivity(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.cyvevo.bookutils.activities.AboutActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    
    public static void startReadRateActivity(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(),
                "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }    
    
    public static void startOpdsSettingsActivity(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), 
                "com.cyvevo.bookstall.simpleandroid.settings.OpdsSettingsActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

	@SuppressLint("InlinedApi")
	public static long loadTimeAbbyyLingvoClick() {
		// Opened with MODE_MULTI_PROCESS so values written by another process are re-read; -1
		// means no click time was ever saved.
		final SharedPreferences start_prefs =  sApplication.getSharedPreferences("reader_google_analytics", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return start_prefs.getLong("abbyy_download_app_link_click_time", -1);
	}
	 
	@SuppressLint("InlinedApi")
	public static void saveTimeAbbyyLingvoClick(long timeClick) {
		final SharedPreferences start_prefs =  sApplication.getSharedPreferences("reader_google_analytics", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	    // commit writes synchronously, so a reader in another process sees the time once this
	    // returns.
	    start_prefs.edit().putLong("abbyy_download_app_link_click_time", timeClick).commit();
	}
	    
	/**
	 * Saves the last started screen name and Uri in the "start" preferences, skipping the write
	 * when both equal what is stored.
	 */
	@SuppressLint("InlinedApi")
	public static void recordStartActivity (String episodeName, String uriParam) {
    	SharedPreferences start_prefs =  sApplication.getSharedPreferences("start", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    	String startAct = start_prefs.getString("start.act", "");
    	String startUri = start_prefs.getString("start.uri", "");
    	// A null uriParam never equals the stored string, so a null Uri always leads to a write
    	// that removes "start.uri".
    	if (episodeName.equals(startAct) && startUri.equals(uriParam))
    		return;
    	try {
    		SharedPreferences.Editor edit = start_prefs.edit();
    		edit.putString("start.act", episodeName);
	    	if(uriParam != null) {
	    		edit.putString("start.uri", uriParam);
	    	} else {
	    		edit.remove("start.uri");
	    	}
	    	edit.commit();
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Parses the compiled mimetypes XML; parse and read errors are logged and rethrown as
     * RuntimeException, which the start-up catch blocks store in initializationError.
     */
    private static void loadMimeTypes() {
    
    	MimeTypeParser mtp = new MimeTypeParser();
    	XmlResourceParser in = sApplication.getResources().getXml(R.xml.mimetypes);

        try {
            sMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e(TAG, e, "loadMimeTypes - XmlPullParserException");
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        } catch (IOException e) {
            Log.e(TAG, e, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
    }

    public static String getTranslation(String v)
	{
		// Needs sTranslations, which start-up loads.
		return sTranslations.translate(v);
	}
    
    public static String getTranslationRaw(String v)
	{
		return sTranslations.translate_raw(v);
	}


    /**
     * For "en" the default asset is opened, for another language its own asset. If nothing
     * opens, the compiled R.xml.translations is used.
     */
    public static void loadTranslations()
	{
		// The language comes from the native property "app.gui.language". An empty value skips
		// both asset lookups and ends at the compiled resource.
		String lang = getAppPropertyValue("app.gui.language");
		XmlResourceParser in = null;
		// Any language other than "en" looks for a per-language asset, for example "de" opens
		// "res/xml-de/translations.xml"; an IOException leaves in null.
		if(lang.length() != 0 && !lang.equals("en")) {
			try {
				in = sApplication.getAssets().openXmlResourceParser("res/xml-" + lang + "/translations.xml");
			} catch (IOException e) {
			}
		}
		if(lang.equals("en")) {
			try {
				in = sApplication.getAssets().openXmlResourceParser("res/xml/translations.xml");
			} catch (IOException e) {
			}
		}
		// Fallback when the asset could not be opened or the language is empty.
		if(in == null) {
			in = sApplication.getResources().getXml(R.xml.translations);
		}
    	

        try {
            sTranslations = Translations.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e(TAG, e, "loadMimeTypes - XmlPullParserException");
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        } catch (IOException e) {
            Log.e(TAG, e, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
	}

    /**
     * Escapes text for HTML output one char at a time; null in gives null out. Printable ASCII
     * other than '<', '>', '&' and space is copied as is.
     */
    public static String escapeHtml(CharSequence text) {
		if (text == null)
			return null;
		// Sized to the input length; entities make the result longer and the builder grows as
		// needed.
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			
			} else if (c > '~' || c < 32) {
				// Characters above '~' or below a space become numeric entities. For example 'é'
				// becomes "&#233;" and a newline "&#10;".
				out.append("&#" + (int) c + ";");
			} else if (c == ' ') {
				// A run of n spaces becomes n-1 "&nbsp;" followed by one plain space, so "a   b"
				// gives "a&nbsp;&nbsp; b".
				while (i + 1 < text.length() && text.charAt(i + 1) == ' ') {
					out.append("&nbsp;");
					i++;
				}

				out.append(' ');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
    
    /**
     * Returns the first directory that exists or can be created: the public Downloads dir from API
     * 8, then the download cache dir, and finally the app's internal cache dir.
     */
    @SuppressLint("NewApi")
	public static File getDownloadDir() {

        File downloadDir;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir.mkdirs() || downloadDir.isDirectory()) {
                return downloadDir;
            }
        }
        downloadDir = Environment.getDownloadCacheDirectory();
        if (downloadDir.mkdirs() || downloadDir.isDirectory()) {
            return downloadDir;
        }
        return sApplication.getCacheDir();
    }
    
    /**
     * Copies in 1024-byte blocks until read returns -1. A read or write error stops the copy
     * silently, leaving partial output. With close true both streams are closed anyway, each close
     * error being ignored.
     */
    public static void copyStream(InputStream input, OutputStream output, boolean close) {
		try {
			byte[] bytes = new byte[1024];
			while (true) {
				int count = input.read(bytes, 0, 1024);
				if (count == -1)
					break;
				output.write(bytes, 0, count);
			}
		} catch (Exception e) {
		}
		if (close) {
			try {
				input.close();
			} catch (Exception e) {
			}
			try {
				output.close();
			} catch (Exception e) {
			}
		}
	}

    
    /**
     * Reads the theme text through readFileFrom and maps it onto ThemeInfo with lenient JSON
     * options: unquoted field names, single quotes, comments and backslash escapes of any char.
     * Any failure is printed and returns null.
     */
    public static ThemeInfo readThemeFrom(String assets_dir, String fn) {
    	try {
			String json = readFileFrom(assets_dir, fn);
			if (json == null)
				return null;

			// Clears the static color state in ColorDeserializer before each parse.
			ColorInfo.ColorDeserializer.resetColors();
			ObjectMapper mapper = new ObjectMapper();
			Reader reader = new StringReader(json);

			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true); 
			mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
			mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

			ThemeInfo ti = mapper.readValue(reader, ThemeInfo.class);
			reader.close();
			return ti;
		} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Reads a whole UTF-8 text file and returns it, or null on any failure. With assets_dir null,
     * fn is a file path, or "archive:entry" to read one zip entry, for example
     * "/sdcard/t.zip:themes/a.json". Otherwise fn is an asset path under assets_dir.
     */
    public static String readFileFrom(String assets_dir, String fn) {
		InputStream input = null;
		InputStreamReader reader = null;
		ZipFile zip = null;
		try {
			if (assets_dir == null) {
				// "архив:запись" читается из zip
				int cpos = fn.indexOf(':');
				// cpos must be above 0, so a name starting with ':' is opened as a plain file.
				if (cpos > 0) {
					zip = new ZipFile(fn.substring(0, cpos));
					ZipEntry entry = zip.getEntry(fn.substring(cpos + 1));
					input = zip.getInputStream(entry);
				} else {
					input = new FileInputStream(fn);
				}
			} else {
				// A slash is added only to a non-empty dir, so "" opens fn at the assets root and
				// "themes" becomes "themes/".
				if (assets_dir.length() > 0 && !assets_dir.endsWith("/"))
					assets_dir += '/';
				input = getApplication().getAssets().open(assets_dir + fn, AssetManager.ACCESS_STREAMING);
			}
			reader = new InputStreamReader(input, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buff = new char[1024];
			while (true) {
				int sz = reader.read(buff);
				// Stops on end of stream (-1); a zero-length read also ends the loop.
				if (sz <= 0)
					break;
				sb.append(buff, 0, sz);
			}
			reader.close();
			return sb.toString();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Every stream is closed here on both success and failure; close errors are only
			// printed.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
    }
    
    
    /**
     * Copies one asset to fileName and creates its parent directories. Failures are only printed
     * and answered with false, so the caller goes on without the file.
     */
    private static boolean copyResource(AssetManager mgr, String assetName, String fileName) {
		File file = new File(fileName);
		try {
			// Creates the target's parent dirs first, so targets such as resDir + "/fonts/..." can
			// be written.
			file.getParentFile().mkdirs();
			// Any asset whose name ends in "gz" is gunzipped while copying; other assets are
			// copied byte for byte.
			final boolean compressed = assetName.endsWith("gz");
			InputStream input = mgr.open(assetName);
			if (compressed)
				input = new GZIPInputStream(input);
			OutputStream output = new FileOutputStream(fileName);
			copyStream(input, output, true);
			Log.i(TAG, "Copied resource file '%s' of size %d", fileName,
					new File(fileName).length());
			// Split icu data file
			if (assetName.equals("icudt50l.dgz")) {
				input = new GZIPInputStream(mgr.open("icudt50l.d01"));
				output = new FileOutputStream(fileName, true);
				copyStream(input, output, true);
				Log.i(TAG, "Append resource file '%s' to size %d", fileName,
						new File(fileName).length());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    
    /**
     * Copies the fixed list of default settings, style sheets, data, hyphenation dictionaries,
     * images and fonts into the internal resources dir, some under new names. Each copy succeeds
     * or fails on its own, so a missing asset does not stop the rest. Afterwards it installs the
     * bundled books once each.
     */
    private static void checkResources() {

        Log.e(TAG, "Copying resources...");
        AssetManager mgr = GlobalUtils.getApplication().getAssets();
        String resDir = getResourcesDir();

        copyResource(mgr, "app-dflt.ini", resDir + "/settings-app-dflt.ini");
    	copyResource(mgr, "prf-dflt.ini", resDir + "/settings-prf-dflt.ini");
    	copyResource(mgr, "fb2-dflt.ini", resDir + "/settings-pbook-fb2-dflt.ini");
    	copyResource(mgr, "fb2.css", resDir + "/fb2.css");
    	copyResource(mgr, "html.css", resDir + "/html.css");
    	copyResource(mgr, "rtf.css", resDir + "/rtf.css");
    	copyResource(mgr, "notes.css", resDir + "/notes.css");
    	copyResource(mgr, "icudt50l.dgz", resDir + "/icudt50l.dat");
    	copyResource(mgr, "hyph_de.dic", resDir + "/hyphenDicts/hyph_de.dic");
		copyResource(mgr, "hyph_en.dic", resDir + "/hyphenDicts/hyph_en.dic");
		copyResource(mgr, "hyph_es.dic", resDir + "/hyphenDicts/hyph_es.dic");
		copyResource(mgr, "hyph_fr.dic", resDir + "/hyphenDicts/hyph_fr.dic");
		copyResource(mgr, "hyph_it.dic", resDir + "/hyphenDicts/hyph_it.dic");
		copyResource(mgr, "hyph_pt.dic", resDir + "/hyphenDicts/hyph_pt.dic");
		copyResource(mgr, "hyph_ru.dic", resDir + "/hyphenDicts/hyph_ru.dic");
		copyResource(mgr, "hyph_tr.dic", resDir + "/hyphenDicts/hyph_tr.dic");
        copyResource(mgr, "paper1.jpg", resDir + "/paper1.jpg");
        copyResource(mgr, "paper2.jpg", resDir + "/paper2.jpg");
		copyResource(mgr, "preview-en.jpg", resDir + "/preview.jpg");
		copyResource(mgr, "preview-pt.jpg", resDir + "/preview-pt.jpg");
		copyResource(mgr, "preview-sp.jpg", resDir + "/preview-sp.jpg");
		copyResource(mgr, "DejaVuSans.ttf", resDir + "/fonts/DejaVuSans.ttf");
		copyResource(mgr, "fonts.json", resDir + "/fonts/fonts.json");
		copyResource(mgr, "adobe_fonts.xml", resDir + "/fonts/adobe_fonts.xml");
		copyResource(mgr, "MyriadPro-Regular.otf", resDir + "/fonts/MyriadPro-Regular.otf");
		copyResource(mgr, "MyriadPro-Bold.otf", resDir + "/fonts/MyriadPro-Bold.otf");
		copyResource(mgr, "MyriadPro-It.otf", resDir + "/fonts/MyriadPro-It.otf");
		copyResource(mgr, "MyriadPro-BoldIt.otf", resDir + "/fonts/MyriadPro-BoldIt.otf");
		copyResource(mgr, "MinionPro-Regular.otf", resDir + "/fonts/MinionPro-Regular.otf");
		copyResource(mgr, "MinionPro-Bold.otf", resDir + "/fonts/MinionPro-Bold.otf");
		copyResource(mgr, "MinionPro-It.otf", resDir + "/fonts/MinionPro-It.otf");
		copyResource(mgr, "MinionPro-BoldIt.otf", resDir + "/fonts/MinionPro-BoldIt.otf");
		copyResource(mgr, "CourierStd.otf", resDir + "/fonts/CourierStd.otf");
		copyResource(mgr, "CourierStd-Bold.otf", resDir + "/fonts/CourierStd-Bold.otf");
		copyResource(mgr, "CourierStd-Oblique.otf", resDir + "/fonts/CourierStd-Oblique.otf");
		copyResource(mgr, "CourierStd-BoldOblique.otf", resDir + "/fonts/CourierStd-BoldOblique.otf");
		copyResource(mgr, "SymbolStd.otf", resDir + "/fonts/SymbolStd.otf");
		
		try {
			// Lists the bundled book assets; none or a null list means nothing is installed and no
			// preferences are touched.
			String files[] = mgr.list(PREINSTALL_BOOKS_ASSETS_DIR);
			if (files != null && files.length > 0) {
				final String bookDir = getExternalBooksDir();
				// Opening these preferences also runs their one-time import from the older
				// preferences file.
				final SharedPreferences prefs = getPreInstalledBooksPrefs();
				final SharedPreferences.Editor edit = prefs.edit();
				for (String name : files) {
					try {
						// The stored int is a bit mask; a book is copied only while bit
						// PIB_BOOK_IS_PREINSTALLED is clear, so a user who deleted an installed
						// book does not get it again.
						if ((prefs.getInt(name, 0) & PIB_BOOK_IS_PREINSTALLED) == 0) {
							// The whole int is replaced. This runs only when the preinstalled bit
							// was clear, and only for a copy that succeeded.
							if (copyResource(mgr, PREINSTALL_BOOKS_ASSETS_DIR + '/' + name, bookDir + '/' + name)) {
								edit.putInt(name, PIB_BOOK_IS_PREINSTALLED);
								Log.i(TAG, "File '%s' installed to '%s'", name, bookDir);
							}
						} else {
							Log.i(TAG, "File '%s' was already installed", name);
						}
					} catch (Exception e) {
						Log.e(TAG, e, "Failed to copy file '%s' to '%s'", name, bookDir);
					}
				}
				// All marks are committed once after the loop, so marks of books that copied
				// before a later failure are still saved.
				edit.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, e, "Failed to copy preinstalleb books");
		}
    }
    
    /**
     * Bit flags stored per book file name in the PREINSTALL_BOOKS_PREFS file: 1 marks a book
     * already copied, 2 a book already added to favorites.
     */
    private static final String PREINSTALL_BOOKS_ASSETS_DIR = "predinstall_books";
    public static final String PREINSTALL_BOOKS_PREFS = "pre_installed_books";
    public static final int PIB_BOOK_IS_PREINSTALLED = 1;
    public static final int PIB_BOOK_WAS_ADD_TO_FAVORIITE = 2;

	/**
	 * Returns the per-book flag preferences. The first time, every key found in the older
	 * "predinstall" file is imported as preinstalled; then "migrate_was_done" is set so the import
	 * runs only once.
	 */
	private static SharedPreferences getPreInstalledBooksPrefs() {
		final SharedPreferences prefs = getApplication()
				.getSharedPreferences(PREINSTALL_BOOKS_PREFS, Context.MODE_PRIVATE);
		if (!prefs.getBoolean("migrate_was_done", false)) {
			SharedPreferences.Editor edit = prefs.edit();
			SharedPreferences old_prefs = getApplication().getSharedPreferences("predinstall", Context.MODE_PRIVATE);
			Map<String, ?> all = old_prefs.getAll();
			for (Map.Entry<String, ?> entry : all.entrySet()) {
				edit.putInt(entry.getKey(), PIB_BOOK_IS_PREINSTALLED);
			}
			edit.putBoolean("migrate_was_done", true);
			edit.commit();
		}
		return prefs;
	}

    /**
     * Native entry points; they work only after the native libraries above are loaded, otherwise
     * calling them throws UnsatisfiedLinkError.
     */
    private static native boolean initBasePlugins0(String scriptsDir, String profileDir, String nativeLibDir,
    				String osVersion, String deviceModel, String deviceSn);
    
    private static native boolean migrateDB0(String dbFile);

	private static native String getAppPropertyValue0(String qname);
	private static native void setAppPropertyValue0(String qname, String value);
    private static native void saveAppSettings0();
    private static native void loadAppSettings0();
    private static native String[] getSupportedExtentions0();
	private static native String getHumanFrendlyMimeType0(String mime);
	private static native String getMimeTypeFromHumanFrendly0(String human_mime);

	private static native Integer getNetTimeDelta0();
    
    public static String getDbSocketFilePath() {
	    // getDir places the private "sockets" dir under the app's data dir; mkdirs is a no-op if
	    // it is already there.
	    File file = sApplication.getDir("sockets", Context.MODE_PRIVATE);
	    file.mkdirs();
    	file = new File(file, "db_socket");
    	return file.getAbsolutePath();
	}
    
    /**
     * Thumbnail database path: from API 8 the app's external cache dir, below that the root of
     * external storage.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	public static String getDbCachePath() {
    	final File file;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	    	file = new File(sApplication.getExternalCacheDir(), "thumbs.db");
		} else {
	    	file = new File(Environment.getExternalStorageDirectory(), "thumbs.db");
		}
    	return file.getAbsolutePath();
	}
    
    public static String getDatabaseFile() {
        // Same hidden external directory that getExternalResourcesDir returns, so the database and
        // the external resources share one folder.
        File dir = new File(Environment.getExternalStorageDirectory(), ".elefant");
        File file = new File(dir, "allbooks.db");
		return file.getAbsolutePath();
    }
    
    public static String getResourcesDir() {
    	// Private internal dir created by getDir on first use; assets are copied here by
    	// checkResources.
    	return getApplication().getDir("resources", Context.MODE_PRIVATE).getAbsolutePath();
    }
    
    public static String getExternalResourcesDir() {
        return new File(Environment.getExternalStorageDirectory(), ".elefant").getAbsolutePath();
    }
    
    public static String getUserResourcesDir() {
        // A missing or empty native property gives null, so callers test only for null.
        String resDir = getAppPropertyValue("app.user-resourse-dir");
        if (resDir == null || resDir.length() == 0) 
        	resDir = null;
        return resDir;
    }
    
    public static String getExternalBooksDir() {
        return new File(Environment.getExternalStorageDirectory(), 
				"ElefantReader").getAbsolutePath();
    }
    

    public static String getProfileDir() {
    	// Each profile gets its own private dir, for example profile "default" uses "prf_default".
    	String dir = "prf_" + getProfileName();
        return GlobalUtils.getApplication().getDir(dir, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Finds this process's name by matching its pid among the running app processes, then caches
     * it for later calls. If no match is found or the lookup fails, the main process name is
     * returned and cached too. Needs sApplication.
     */
    public static String getMyProcessName() {
    	if (sMyProcessName != null)
    		return sMyProcessName;
    	try {
			int my_pid = android.os.Process.myPid();
			ActivityManager am = (ActivityManager)sApplication.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
				if (procs != null) {
					for (ActivityManager.RunningAppProcessInfo rapi : procs) {
						if (rapi.pid == my_pid) {
							// Interned copy is cached; later calls return that copy.
							sMyProcessName = rapi.processName.intern(); 
							return rapi.processName;
						}
					}
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	sMyProcessName = "com.elefant.reader2";
    	return sMyProcessName;
    }
    
    private static String sMyProcessName;
    
    /**
     * Opens the read-rate screen for one book with the request packed as a Bundle; a null request
     * does nothing. SINGLE_TOP with CLEAR_TOP reuses an existing instance on the stack, and any
     * exception from startActivity is ignored.
     */
    public static void launchReadRateBook(Context context, RRBookIdRequest bid) {
		if (bid != null) {
			final Intent intent = new Intent();
			intent.setClassName(context, 
					"com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("rr.extra.bundle1", bid.createBundle());
			try {
				context.startActivity(intent);
			} catch (Exception e) {}
		}
    }
    
    /**
     * Looks up the process the manifest assigns to the activity class; an unknown class is printed
     * and gives the main process name.
     */
    public static String getActivityProcessName(Class<?> acls) {
    	 try {
			ComponentInfo acti = sApplication.getPackageManager().getActivityInfo(
					new ComponentName(sApplication, acls), PackageManager.GET_META_DATA);
			return getProcessName(acti);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "com.elefant.reader2";
    }
    
    /**
     * Same lookup for a service class, with the same fallback.
     */
    public static String getServiceProcessName(Class<?> scls) {
    	 try {
			ComponentInfo srvi = sApplication.getPackageManager().getServiceInfo(
					new ComponentName(sApplication, scls), PackageManager.GET_META_DATA);
			return getProcessName(srvi);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return "com.elefant.reader2";
    }
    
    /**
     * Resolves a component's full process name: an empty name falls back to the application's
     * process name, then to the package name. For example ":scanner" with application process
     * "pkg" becomes "pkg:scanner".
     */
    private static String getProcessName(ComponentInfo info) {
		String processName = info.processName;
		if (processName == null || processName.length() == 0) {
			processName = info.applicationInfo.processName;
			if (processName == null || processName.length() == 0)
				processName = info.applicationInfo.packageName;
		} else if (processName.charAt(0) == ':') {
			// Имя вида ":suffix" дополняется именем процесса приложения
			String appProcessName = info.applicationInfo.processName;
			if (appProcessName == null || appProcessName.length() == 0)
				appProcessName = info.applicationInfo.packageName;
			processName = appProcessName + processName;
		}
		return processName;
    }
    
    public static String getProcessNameByPID(int pID) {
    	 // Returns "" when no running process has the given pid.
    	 String processName = "";
    	 ActivityManager manager = (ActivityManager) sApplication.getSystemService(Context.ACTIVITY_SERVICE);
    	 List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
    	 for(ActivityManager.RunningAppProcessInfo process : processes) {
    		 if (process.pid == pID) {
    			 processName = process.processName;
    			 break;
    		 }
    	 }
    	 return processName;
    }
    
    /**
     * Reports whether any activity handles the action. A null component_name searches by action
     * only; an empty one gives false at once; otherwise it is parsed with
     * ComponentName.unflattenFromString, for example "pkg/.Cls".
     */
    public static boolean isAppAvailable(String component_name, String intent_action) {
    	
    	if(component_name != null && component_name.length() == 0) {
    		return false;
    	}

    	Intent intent = new Intent();
       	intent.setAction(intent_action);
    	if(component_name != null) {
    		intent.setComponent(ComponentName.unflattenFromString(component_name));
    	}
    	PackageManager packageManager = sApplication.getPackageManager();
    	List<ResolveInfo> list  = packageManager.queryIntentActivities(intent, 0);
    	if(list.size() > 0)
    		return true;
    	return false;
    }
    
    public static boolean isAppAvailable(Intent intent) {
    	// True when at least one activity resolves the given intent.
    	PackageManager packageManager = sApplication.getPackageManager();
    	List<ResolveInfo> list  = packageManager.queryIntentActivities(intent, 0);
    	return list.size() > 0;
    }
    
    public static String[] getISOLanguages() {
    	return getISOLanguages0();

    }
    public static String getLanguageName(String displayLang, String lang_code) {
    	return getLanguageName0(displayLang, lang_code);

    }
    
    public static FontFileInfo getFontFileInfo(String path) {
    	return getFontFileInfo0(path);
    }
    
    
    /**
     * Decodes with inSampleSize scale, so scale 2 halves each side, into RGB_565, which keeps no
     * alpha channel. It then compresses at quality qual and recycles the bitmap at once to free
     * its pixels.
     */
    private static byte[] recompress(int scale, byte[] data, Bitmap.CompressFormat fmt, int qual) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bitmap.compress(fmt, qual, bout);
		bitmap.recycle();
		return bout.toByteArray();
    }

    
	/**
	 * Reads the whole image into memory, finds its size by decoding bounds only, and doubles scale
	 * until the sampled size fits maxPixels. For example 4000x3000 with maxPixels 2,000,000 gives
	 * 12M, then 3M at scale 2, then 750,000 at scale 4. The bytes are kept as they are only for
	 * scale 1 with a valid PNG or JPEG; otherwise they are recompressed in fmt at quality 100. Any
	 * failure logs and returns null.
	 */
	public static byte[] takeImage(Activity activity, Uri imageUri, int maxPixels, Bitmap.CompressFormat fmt) {
        if (imageUri != null) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                copyStream(activity.getContentResolver().openInputStream(imageUri), bout, true);
                byte[] data = bout.toByteArray();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                int scale = 1;
                while (opts.outHeight * opts.outWidth / scale / scale > maxPixels) {
                	scale *= 2;
                }
                // A PNG is trusted only when the decoder's MIME type and the first four bytes
                // agree with the PNG file signature.
                final boolean isPNG = "image/png".equals(opts.outMimeType)
                		&& (data[0] & 0xFF) == 0x89
                		&& (data[1] & 0xFF) == 0x50
                		&& (data[2] & 0xFF) == 0x4E
                		&& (data[3] & 0xFF) == 0x47;
                // A JPEG must start with the start-of-image marker and end with the end-of-image
                // marker, so a truncated file is recompressed.
                final boolean isJPG = "image/jpeg".equals(opts.outMimeType)
                		&& (data[0] & 0xFF) == 0xFF
                		&& (data[1] & 0xFF) == 0xD8
                		&& (data[data.length - 1] & 0xFF) == 0xD9
                		&& (data[data.length - 2] & 0xFF) == 0xFF;
                if (scale > 1 || data.length < 8 || !(isPNG || isJPG)) {
                	data = recompress(scale, data, fmt, 100);
                }
                return data;
            } catch (Exception e) {
                Log.e(TAG, e, "Error taking png from " + imageUri);
            }
        }
		return null;
		
	}
    
    /**
     * Same flow as takeImage, but only a valid JPEG at scale 1 is kept as is; everything else, PNG
     * included, is recompressed to JPEG at quality 90.
     */
    public static byte[] takeJPEG(Activity activity, Uri imageUri, int maxPixels) {

        if (imageUri != null) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                copyStream(activity.getContentResolver().openInputStream(imageUri), bout, true);
                byte[] data = bout.toByteArray();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                int scale = 1;
                while (opts.outHeight * opts.outWidth / scale / scale > maxPixels) {
                	scale *= 2;
                }
                final boolean isJPG = "image/jpeg".equals(opts.outMimeType)
                		&& (data[0] & 0xFF) == 0xFF
                		&& (data[1] & 0xFF) == 0xD8
                		&& (data[data.length - 1] & 0xFF) == 0xD9
                		&& (data[data.length - 2] & 0xFF) == 0xFF;
                if (scale > 1 || data.length < 8 || !isJPG)
                	data = recompress(scale, data, Bitmap.CompressFormat.JPEG, 90);
                return data;
            } catch (Exception e) {
                Log.e(TAG, e, "Error taking jpeg from " + imageUri);
            }
        }
        return null;
    }
    
    @SuppressLint("InlinedApi")
	public static SharedPreferences getSharedPreference() {
        // Opened with MODE_MULTI_PROCESS so every process re-reads values written by the others.
        return GlobalUtils.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getBaseDrmDownloadFolder() {
    	// Null below API 8; getExternalFilesDir can also return null when external storage is
    	// unavailable.
    	File drmFolder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			drmFolder = GlobalUtils.getApplication().getExternalFilesDir(DRM_DOWNLOAD_FOLDER_NAME);
		}
    	return drmFolder;
    }
    
    
    private native static String[] getISOLanguages0();
	private native static String getLanguageName0(String _displlang, String _langcode);

	private native static FontFileInfo getFontFileInfo0(String fname);

    /**
     * Receives each start-up step as a string resource id plus format arguments, such as the
     * version name or an error text.
     */
    public interface InitProgressCallback {
        void onProgressMessage(int messageId, Object... args);
    }
}
