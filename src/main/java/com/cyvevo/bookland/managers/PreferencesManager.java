/*
 * Stores store settings as strings in a private SharedPreferences file, one key per setting. Enums
 * are saved by name() and restored with valueOf, and the download directory is kept in
 * AppSettings.BookStore rather than in this file.
 */
package com.cyvevo.bookland.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.settings.AppSettings;

public class PreferencesManager {

	private SharedPreferences prefs;
	
	PreferencesManager(Context context) {
		prefs = context.getSharedPreferences("bookland_store_prefferences", Context.MODE_PRIVATE);
	}
	
	public void setSearchLanguage(String iso639_3) {
		// commit() writes to disk synchronously on the calling thread, and its success result is
		// ignored.
		prefs.edit().putString("SearchModel.searchLanguage", iso639_3).commit();
	}

	public String getSearchLanguage() {
		// Returns null until a value has been set.
		return prefs.getString("SearchModel.searchLanguage", null);
	}
	
	public String getAccountEmail() {
		return prefs.getString("BLAccountManager.email_v1", null);
	}

	public void setAccountEmail(String value) {
		prefs.edit().putString("BLAccountManager.email_v1", value).commit();
	}

	public void setContentLanguage(String iso639_3) {
		prefs.edit().putString("ContentSettingsModel.iso639_3", iso639_3).commit();
	}

	public String getContentLanguage() {
		return prefs.getString("ContentSettingsModel.iso639_3", null);
	}

	public void setContentSortDirection(CommunicationManager.SortDirection sortDirection) {
		// A null argument throws NullPointerException at name().
		prefs.edit().putString("ContentSettingsModel.sortDirection", sortDirection.name()).commit();
	}

	public CommunicationManager.SortDirection getContentSortDirection() {
		// Falls back to ASC when nothing is stored; valueOf throws IllegalArgumentException if the
		// stored text matches no constant.
		return CommunicationManager.SortDirection.valueOf(prefs.getString("ContentSettingsModel.sortDirection", CommunicationManager.SortDirection.ASC.name()));
	}
	
	public void setContentDisplayMode(ContentSettingsModel.DisplayMode displayMode) {
		prefs.edit().putString("ContentSettingsModel.displayMode", displayMode.name()).commit();
	}

	public ContentSettingsModel.DisplayMode getContentDisplayMode() {
		// Falls back to LIST when nothing is stored, with the same valueOf rule as the sort
		// direction.
		return ContentSettingsModel.DisplayMode.valueOf(prefs.getString("ContentSettingsModel.displayMode", ContentSettingsModel.DisplayMode.LIST.name()));
	}
	
	public void setDownloadDirecory(String downloadDir) {
		AppSettings.BookStore.putDownloadDirecory(downloadDir);
	}

	public String getDownloadDirecory() {
		return AppSettings.BookStore.getDownloadDirecory();
	}
}
