/*
 * Holds the loading state of one item, fetched by id through the communication manager on the
 * shared executor. Each load publishes LOADING, then LOADED with either the item or the exception.
 * Sign-in changes and currency changes start a new load only after a load has been requested once;
 * before that they do nothing. The state starts as LOADING with no item, so it reads LOADING until
 * the first load ends.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.AsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads one store item's details and tells its listeners each state change on the main thread.
 * Signing in or out, or a change of the account's currency, loads it again, since ownership and
 * prices depend on the account.
 */
public class BookModel implements ContentSettingsModel.ContentSettingsListener, AccountModel.AccountStateListener,
		BooksLoaderModel.SettingsListener {

	public interface BookModelListener {
		void onModelStateChanged(BookModel.ModelState state);
	}

	public static class ModelState {

		public enum State {
			LOADING, LOADED
		}

		private final State state;
		private final Exception exception;
		private final Item item;

		ModelState(State state, Exception exception, Item item) {
			this.state = state;
			this.exception = exception;
			this.item = item;
		}

		public State getState() {
			return state;
		}

		public Exception getException() {
			return exception;
		}

		public Item getItem() {
			return item;
		}
	}

	private final String itemId;

	/**
	 * Copy-on-write so a listener can remove itself while being notified.
	 */
	private final List<BookModelListener> listeners = new CopyOnWriteArrayList<BookModelListener>();

	/**
	 * volatile, so a reader on another thread sees the last state set. Each state object is
	 * replaced whole and never changed.
	 */
	private volatile ModelState modelState = new ModelState(ModelState.State.LOADING, null, null);

	private LoadItemTask loadTask;

	/**
	 * Set on the first loadItem and never cleared; it gates the reloads that account events
	 * trigger.
	 */
	private boolean loadRequested;

	BookModel(String itemId) {
		this.itemId = itemId;
	}

	public void addListener(BookModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(BookModelListener listener) {
		listeners.remove(listener);
	}

	public ModelState getModelState() {
		return modelState;
	}

	/**
	 * Loads the item again, dropping a load still running.
	 */
	public void loadItem() {
		// The previous task is cancelled and its reference dropped, so only the newest task is
		// held.
		cancelLoadTask();
		loadRequested = true;
		loadTask = new LoadItemTask();
		loadTask.executeOnExecutor(ModelsFactory.getExecutor());
	}

	public void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	private void setModelState(ModelState state) {
		modelState = state;
		for (BookModelListener listener : listeners) {
			listener.onModelStateChanged(state);
		}
	}

	private void reloadIfLoaded() {
		if (loadRequested) {
			loadItem();
		}
	}

	@Override
	public void onLogStateChanged(boolean isLoged) {
		reloadIfLoaded();
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo accountInfo) {
	}

	@Override
	public void onAccountCurrencyChanged() {
		reloadIfLoaded();
	}

	@Override
	public void onContentLanguageChanged(String contentLanguage) {
	}

	@Override
	public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
	}

	@Override
	public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
	}

	/**
	 * The local files live in the download folder, so listeners are told the same state again.
	 */
	@Override
	public void onDownloadFolderUpdated(String folder) {
		// Without a loaded item there are no files to look at, so nothing is sent. The same state
		// object is sent again unchanged.
		if (modelState.getItem() != null) {
			setModelState(modelState);
		}
	}

	private class LoadItemTask extends AsyncTask<Void, Void, Void> {

		private Item item;
		private Exception e;

		@Override
		protected void onPreExecute() {
			// Replaces any earlier item or error, so listeners see an empty LOADING state during
			// the fetch.
			setModelState(new ModelState(ModelState.State.LOADING, null, null));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				item = ManagersFactory.getCommunicationManager().getItem(itemId);
			} catch (Exception e) {
				// Any failure is kept for onPostExecute instead of escaping the background thread.
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A non-null item wins over any error. If the call returned null without throwing, the
			// state is LOADED with no item and no error.
			setModelState(new ModelState(ModelState.State.LOADED, item != null ? null : e, item));
		}
	}
}
