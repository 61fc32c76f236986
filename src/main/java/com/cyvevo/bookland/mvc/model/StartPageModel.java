/*
 * Loads the store start page on the shared executor and publishes each step as a StartPageState:
 * NOT_LOADED, LOADING, then LOADED or ERROR. The constructor registers the content settings and
 * account models as listeners of this model, and this model as a listener of theirs. A reload
 * cancels a running load, which publishes NOT_LOADED, and then starts a new one. Only one task
 * runs at a time because loadStartPage skips while the state is LOADING.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.ItemCoverUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the store start page and tells its listeners each state change on the main thread. The
 * content settings and the account follow it from the start; a change of content language, of the
 * log state or of the account's currency loads it again.
 */
public class StartPageModel implements ContentSettingsModel.ContentSettingsListener, AccountModel.AccountStateListener {

	private final List<StartPageState.StartPageStateListener> listeners = new CopyOnWriteArrayList<StartPageState.StartPageStateListener>();

	/**
	 * volatile and replaced whole on each change; it starts NOT_LOADED with no page and no error.
	 */
	private volatile StartPageState state = new StartPageState(StartPageState.STATE_NOT_LOADED, null, null);

	private LoadStartPageTask loadTask;

	StartPageModel() {
		// Wiring runs in both directions, so ModelsFactory must already be able to supply the
		// content settings and account models when this is built.
		addListener(ModelsFactory.getContentSettingsModel());
		addListener(ModelsFactory.getAccountModel());
		ModelsFactory.getContentSettingsModel().addListener(this);
		ModelsFactory.getAccountModel().addAccountModelListener(this);
	}

	public StartPageState getState() {
		return state;
	}

	public void addListener(StartPageState.StartPageStateListener listener) {
		listeners.add(listener);
	}

	public void removeListener(StartPageState.StartPageStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts loading unless a load is already running.
	 */
	public void loadStartPage() {
		// The guard reads the state, not loadTask, so once a cancel has reset the state a new task
		// can start.
		if (state.getState() != StartPageState.STATE_LOADING) {
			loadTask = new LoadStartPageTask();
			loadTask.executeOnExecutor(ModelsFactory.getExecutor());
		}
	}

	public void cancelLoadTask() {
		// Only a running load is cancelled; a LOADED or ERROR state is left as it is.
		if (loadTask != null && state.getState() == StartPageState.STATE_LOADING) {
			loadTask.cancel(true);
			loadTask = null;
			setState(new StartPageState(StartPageState.STATE_NOT_LOADED, null, null));
		}
	}

	/**
	 * The reload is posted, so listeners still being told of the current state hear of it first.
	 */
	@Override
	public void onContentLanguageChanged(String contentLanguage) {
		ApplicationContainer.getHandler().post(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}

	@Override
	public void onLogStateChanged(boolean isLoged) {
		// Log state and currency changes reload at once, without the posting used for language
		// changes.
		reload();
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo accountInfo) {
	}

	@Override
	public void onAccountCurrencyChanged() {
		reload();
	}

	private void reload() {
		// A running load is cancelled first, which returns the state to NOT_LOADED, so the LOADING
		// guard in loadStartPage lets the new task start.
		cancelLoadTask();
		loadStartPage();
	}

	@Override
	public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
	}

	@Override
	public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
	}

	private void setState(StartPageState newState) {
		state = newState;
		for (StartPageState.StartPageStateListener listener : listeners) {
			listener.onStateChanged(newState);
		}
	}

	private class LoadStartPageTask extends AsyncTask<Void, Void, Void> {

		private StartPage startPage;
		private Exception e;

		@Override
		protected void onPreExecute() {
			setState(new StartPageState(StartPageState.STATE_LOADING, null, null));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Context context = ApplicationContainer.getContext();
				int iconWidth = ItemCoverUtils.getGridItemsCoversWidth(context);
				startPage = ManagersFactory.getCommunicationManager().getStartPage(iconWidth, iconWidth);
			} catch (Exception e) {
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A page wins over any error. A null page with no exception gives ERROR with a null
			// exception.
			if (startPage != null) {
				setState(new StartPageState(StartPageState.STATE_LOADED, startPage, null));
			} else {
				setState(new StartPageState(StartPageState.STATE_ERROR, null, e));
			}
		}
	}
}
