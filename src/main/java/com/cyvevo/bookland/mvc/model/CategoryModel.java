/*
 * Pages through the books of one category path, PACK_SIZE items per request. Requests always use
 * POPULAR order, the current sort direction and the grid cover width. State changes happen in the
 * task callbacks and in posted restarts; every reader and listener gets a clone, so a held
 * snapshot never grows later. Each pack starts at an offset equal to the items already held, and
 * the server's totalCount stops paging once it is reached. Language, sort, log state and currency
 * events discard the list and start again from offset 0.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.ItemCoverUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The books of the category at one store path, loaded 50 at a time in the content settings' sort direction. Listeners
 * get snapshots on the main thread. A change of content language, sort direction or account starts
 * the list again.
 */
public class CategoryModel implements ContentSettingsModel.ContentSettingsListener, AccountModel.AccountStateListener {

	private static final int PACK_SIZE = 50;

	public interface CategoryModelListener {
		void onModelStateChanged(CategoryModel.ModelState state);
	}

	/**
	 * totalCount -1 means the total is not known yet.
	 */
	public static class ModelState implements Cloneable {

		public enum State {
			LOADING, LOADED
		}

		private Exception e;
		private List<ItemShort> items = new ArrayList<ItemShort>();
		private int totalCount = -1;
		/**
		 * Starts with no items, an unknown total and LOADED, so the first loadNextPack goes
		 * through.
		 */
		private State state = State.LOADED;

		@Override
		public ModelState clone() {
			try {
				// super.clone copies the fields shallowly; the item list is copied so a snapshot
				// keeps its size when the model appends. The ItemShort objects themselves are
				// shared.
				ModelState copy = (ModelState) super.clone();
				copy.items = new ArrayList<ItemShort>(items);
				return copy;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		public State getState() {
			return state;
		}

		public Exception getException() {
			return e;
		}

		public List<ItemShort> getItems() {
			return items;
		}

		public boolean isListFull() {
			// An unknown total (-1) never counts as full. Example: totalCount 120 is full after
			// packs of 50, 50 and 20 bring items to 120.
			return totalCount >= 0 && items.size() >= totalCount;
		}
	}

	private final List<CategoryModelListener> listeners = new CopyOnWriteArrayList<CategoryModelListener>();

	private ModelState modelState = new ModelState();

	private LoadPackTask loadTask;

	private final String categoryPath;

	CategoryModel(String categoryPath) {
		this.categoryPath = categoryPath;
	}

	public void addListener(CategoryModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(CategoryModelListener listener) {
		listeners.remove(listener);
	}

	public ModelState getModelState() {
		return modelState.clone();
	}

	/**
	 * Loads the next pack unless a load is running or the list is complete.
	 */
	public void loadNextPack() {
		// The first guard prevents a second concurrent task; the second stops requests past the
		// known end.
		if (modelState.state != ModelState.State.LOADING && !modelState.isListFull()) {
			loadTask = new LoadPackTask();
			loadTask.executeOnExecutor(ModelsFactory.getExecutor());
		}
	}

	public void cancelLoadTask() {
		// State goes back to LOADED so the LOADING guard in loadNextPack does not block the next
		// load.
		if (loadTask != null && modelState.state == ModelState.State.LOADING) {
			loadTask.cancel(true);
			modelState.state = ModelState.State.LOADED;
		}
		// The reference is dropped even when no load was running.
		loadTask = null;
	}

	/**
	 * Drops the items held and loads the first pack again.
	 */
	private void restart() {
		// Posted through the application handler, so the reset runs as its own message instead of
		// inside the event callback that triggered it.
		ApplicationContainer.getHandler().post(new Runnable() {
			@Override
			public void run() {
				cancelLoadTask();
				// A fresh state discards the old items and makes the total unknown again, so the
				// next pack starts at offset 0.
				modelState = new ModelState();
				notifyListeners();
				loadNextPack();
			}
		});
	}

	private void notifyListeners() {
		// One snapshot is shared by all listeners of this change.
		ModelState snapshot = modelState.clone();
		for (CategoryModelListener listener : listeners) {
			listener.onModelStateChanged(snapshot);
		}
	}

	@Override
	public void onContentLanguageChanged(String contentLanguage) {
		restart();
	}

	@Override
	public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
		restart();
	}

	@Override
	public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
	}

	@Override
	public void onLogStateChanged(boolean isLoged) {
		restart();
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo accountInfo) {
	}

	@Override
	public void onAccountCurrencyChanged() {
		restart();
	}

	private class LoadPackTask extends AsyncTask<Void, Void, Void> {

		private int offset;
		private CommunicationManager.SortDirection sortDirection;
		private Category category;
		private Exception e;

		@Override
		protected void onPreExecute() {
			// The offset equals the items already held: 0 for the first pack, then 50, then 100.
			offset = modelState.items.size();
			// The direction is captured before the request, so all its parameters come from one
			// moment; a later change restarts the list anyway.
			sortDirection = ModelsFactory.getContentSettingsModel().getSortDirection();
			modelState.state = ModelState.State.LOADING;
			// The error is cleared here, so a retry hides the old error while it loads.
			modelState.e = null;
			notifyListeners();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int iconWidth = ItemCoverUtils.getGridItemsCoversWidth(ApplicationContainer.getContext());
				category = ManagersFactory.getCommunicationManager().getCategory(categoryPath,
						CommunicationManager.SortOption.POPULAR, sortDirection, PACK_SIZE, offset, iconWidth, iconWidth);
			} catch (Exception e) {
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the request returned null without throwing, the state ends as LOADED with no
			// error and nothing appended.
			modelState.state = ModelState.State.LOADED;
			modelState.e = e;
			if (category != null && category.getItems() != null) {
				// totalCount is refreshed from every pack, so isListFull follows the server's
				// latest count.
				modelState.totalCount = category.getItems().getTotalCount();
				category.getItems().trimFilesToSize(1);
				modelState.items.addAll(category.getItems().getItems());
			}
			notifyListeners();
		}
	}
}
