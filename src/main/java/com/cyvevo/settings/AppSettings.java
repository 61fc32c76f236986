/*
 * Static accessors over one SharedPreferences store, fetched from GlobalUtils on every call and
 * never cached. Each nested class owns a key prefix. Reads supply their default in code. Writes
 * use commit, which writes synchronously, and its result is ignored.
 */
package com.cyvevo.settings;

import android.content.SharedPreferences;

import com.cyvevo.books.GlobalUtils;

/**
 * Persisted app settings, kept in GlobalUtils.getSharedPreference().
 */
public class AppSettings {

    private static SharedPreferences prefs() {
        return GlobalUtils.getSharedPreference();
    }

    /**
     * Dropbox sync: switches and the stored credentials (a null value removes the key).
     */
    public static class Dropbox {
        /**
         * These strings are the keys as stored, so renaming one orphans the values already saved
         * under it.
         */
        private static final String BACKUP_ENABLED = "dropbox.backup_enabled";
        private static final String SYNC_ENABLED = "dropbox.sync_enabled";
        private static final String SYNC_AUTO = "dropbox.sync_auto";
        private static final String SYNC_WIFI_ONLY = "dropbox.sync_wifi_only";
        private static final String ACCESS_KEY = "dropbox.access_key";
        private static final String ACCESS_SECRET = "dropbox.access_secret";

        public static boolean isBackupEnabled() {
            return prefs().getBoolean(BACKUP_ENABLED, false);
        }

        public static boolean isSyncEnabled() {
            return prefs().getBoolean(SYNC_ENABLED, false);
        }

        public static boolean isSyncAuto() {
            // Unlike the other switches, automatic sync defaults to on.
            return prefs().getBoolean(SYNC_AUTO, true);
        }

        public static boolean isSyncWifiOnly() {
            return prefs().getBoolean(SYNC_WIFI_ONLY, false);
        }

        public static String getAccessKey() {
            // Returns null when no key was ever stored or the key was removed.
            return prefs().getString(ACCESS_KEY, null);
        }

        public static String getAccessSecret() {
            return prefs().getString(ACCESS_SECRET, null);
        }

        public static void putAccessKey(String key) {
            prefs().edit().putString(ACCESS_KEY, key).commit();
        }

        public static void putAccessSecret(String secret) {
            prefs().edit().putString(ACCESS_SECRET, secret).commit();
        }
    }

    /**
     * Book store: where downloaded books go; the external books folder until one is set.
     */
    public static class BookStore {
        private static final String DOWNLOAD_DIRECTORY = "bookstore.download_directory";

        public static void putDownloadDirecory(String dir) {
            prefs().edit().putString(DOWNLOAD_DIRECTORY, dir).commit();
        }

        public static String getDownloadDirecory() {
            // The default is computed on each read, so until a folder is stored the result follows
            // whatever getExternalBooksDir returns at that moment.
            return prefs().getString(DOWNLOAD_DIRECTORY, GlobalUtils.getExternalBooksDir());
        }
    }
}
