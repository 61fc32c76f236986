/*
 * Holds the user's content language as an ISO 639-3 code, plus the sort direction and display
 * mode. All three are restored from preferences at construction, and each setter saves and then
 * broadcasts only when the value actually changes. The list of available languages is filled from
 * the first successfully loaded start page, after which this model unregisters from
 * StartPageModel. Unlike AccountModel, listeners are called synchronously on the thread that made
 * the change.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.network.CommunicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentSettingsModel implements StartPageState.StartPageStateListener {
	
	public static enum DisplayMode {FRAME, LIST};
	
	public static final String CONTENT_LANGUAGE_ISO639_3_KEY = "ContentSettingsModel.iso639_3";
	public static final String CONTENT_SORT_DIRECTION_KEY = "ContentSettingsModel.sortDirection";
	public static final String CONTENT_DISPLAY_MODE = "ContentSettingsModel.displayMode";

	private DisplayMode displayMode;
	private CommunicationManager.SortDirection sortDirection;
	private PreferencesManager prefsManager;
	private List<ContentSettingsListener> listeners;
	/**
	 * The reference is volatile but the list is a plain ArrayList that onStateChanged clears and
	 * refills. getContentLanguages returns this same list.
	 */
	private volatile List<Language> contentLanguages;
	/**
	 * Null means no language has been chosen yet. getContentLanguage then reports "eng".
	 */
	private volatile String iso639_3Cache;

	ContentSettingsModel(){
		this.prefsManager = ManagersFactory.getPrefferencesmanager();
		this.listeners = new CopyOnWriteArrayList<ContentSettingsModel.ContentSettingsListener>();
		contentLanguages = new ArrayList<Language>();
		restoreState();
		// At construction only an English device locale is saved right away. Any other locale,
		// such as "deu", stays unset until the start-page list can be checked.
		if (!isContentLanguageSet()) {
			String deviceiso639_3 = Locale.getDefault().getISO3Language();
			if (deviceiso639_3.equals("eng")) {
				iso639_3Cache = deviceiso639_3;
				saveContentLang(iso639_3Cache);
			}
		}
	}

	public void addListener(ContentSettingsListener listener){
		listeners.add(listener);
	}

	public void removeListener(ContentSettingsListener listener){
		listeners.remove(listener);
	}

	public List<Language> getContentLanguages(){
		return contentLanguages;
	}

	public boolean isContentLanguagesLoaded(){
		return !(contentLanguages.isEmpty());
	}

	/**
	 * Compares the given locale, ignoring case, with the first two letters of each language id.
	 * For example "EN" matches "eng". Returns null when the list is empty or nothing matches.
	 */
	public String getIso639_3(String locale) {
		String result = null;
		if(isContentLanguagesLoaded()) {
			for(Language language : contentLanguages) {
				if(locale.equalsIgnoreCase(language.getId().substring(0, 2))) {
					result = language.getId();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A repeated value is ignored. Otherwise the value is saved before listeners are notified, so
	 * they read the new setting.
	 */
	public void setSortDirection(CommunicationManager.SortDirection sortDirection) {
		if (this.sortDirection != sortDirection) {
			this.sortDirection = sortDirection;
			saveSortDirection(sortDirection);
			notifyListeners(sortDirection);
		}
	}

	public void setDisplayMode(DisplayMode displayMode) {
		if (this.displayMode != displayMode) {
			this.displayMode = displayMode;
			saveDisplayMode(displayMode);
			notifyListeners(displayMode);
		}
	}

	public CommunicationManager.SortDirection getSortDirection() {
		return sortDirection;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	/**
	 * Returns 0 both for the first entry and when the current code is absent or the list is empty.
	 */
	public int getCurrentLangPositionInContentLangList(){
		int result = 0;
		for(int i=0; i< contentLanguages.size(); i++){
			if(contentLanguages.get(i).getId().equals(iso639_3Cache)){
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Synchronized with getContentLanguage. Setting the same code again does not save or notify.
	 */
	public synchronized void setContentLanguage(String iso639_3) {
		if(!iso639_3.equals(iso639_3Cache)) {
			iso639_3Cache = iso639_3;
			saveContentLang(iso639_3);
			notifyListeners(iso639_3);
		}
	}

	public void setDefaultContentLanguage() {
		setContentLanguage("eng");
	}

	public boolean isContentLanguageSet(){
		return iso639_3Cache != null;
	}

	public synchronized String getContentLanguage() {
		return iso639_3Cache != null ? iso639_3Cache : "eng";
	}

	@Override
	public void onStateChanged(StartPageState state) {
		// The model unregisters before filling the list, so only the first successful load
		// populates it. If reading the languages fails, the exception is printed and the list may
		// be left empty. If no language is set, a device language found in the list goes through
		// setContentLanguage and notifies listeners. Otherwise "eng" is saved silently.
		if (state.isLoadedSuccessfully()) {
			ModelsFactory.getStartPageModel().removeListener(this);
			contentLanguages.clear();
			try {
				contentLanguages.addAll(state.getStartPage().getContentLanguages());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!isContentLanguageSet()) {
				String deviceiso639_3 = Locale.getDefault().getISO3Language();
				try {
					for (Language language : state.getStartPage().getContentLanguages()) {
						if (language.getId().equals(deviceiso639_3)) {
							setContentLanguage(language.getId());
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				iso639_3Cache = "eng";
				saveContentLang(iso639_3Cache);
			}
		}
	}

	/**
	 * Runs on the caller's thread. The copy-on-write list lets listeners unregister from inside a
	 * callback.
	 */
	private void notifyListeners(String language){
		for(ContentSettingsListener listener : listeners){
			listener.onContentLanguageChanged(language);
		}
	}

	private void notifyListeners(CommunicationManager.SortDirection sortDirection) {
		for (ContentSettingsListener listener : listeners) {
			listener.onSortDirectionChanged(sortDirection);
		}
	}

	private void notifyListeners(DisplayMode displayMode) {
		for(ContentSettingsListener listener : listeners){
			listener.onDisplayModeChanged(displayMode);
		}
	}

	private void restoreState() {
		this.iso639_3Cache = prefsManager.getContentLanguage();
		this.sortDirection = prefsManager.getContentSortDirection();
		this.displayMode   = prefsManager.getContentDisplayMode();
	}

	private void saveContentLang(String iso639_3) {
		prefsManager.setContentLanguage(iso639_3);
	}

	private void saveSortDirection(CommunicationManager.SortDirection sortDirection) {
		prefsManager.setContentSortDirection(sortDirection);
	}

	private void saveDisplayMode(DisplayMode displayMode) {
		prefsManager.setContentDisplayMode(displayMode);
	}

	public static interface ContentSettingsListener {
		void onContentLanguageChanged(String contentLanguage);
		void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection);
		void onDisplayModeChanged(DisplayMode displayMode);
	}
}
