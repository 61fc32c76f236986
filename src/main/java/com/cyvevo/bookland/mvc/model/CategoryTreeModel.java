/*
 * Holds the store's category list as an immutable state that is replaced whole on every change. A
 * load sets LOADING with an empty list and fetches on the shared executor. It then sets LOADED
 * with the categories or, on failure, with an empty list and the exception. The starting state is
 * LOADED and empty, which CategoriesListFragment reads as nothing loaded yet.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.util.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the store's list of categories and tells its listeners each state change on the main
 * thread.
 */
public class CategoryTreeModel {

	public interface CategoryTreeListener {
		void onCategoriesChanged(CategoryTreeModel.ModelState state);
	}

	public static class ModelState {

		public enum State {
			LOADING, LOADED
		}

		private final State state;
		private final Exception exception;
		private final List<Category> categories;

		ModelState(State state, Exception exception, List<Category> categories) {
			this.state = state;
			this.exception = exception;
			this.categories = categories;
		}

		public State getState() {
			return state;
		}

		public Exception getException() {
			return exception;
		}

		/**
		 * Empty until loaded.
		 */
		public List<Category> getCategories() {
			return categories;
		}
	}

	/**
	 * Copy-on-write so a listener can remove itself while being notified.
	 */
	private final List<CategoryTreeListener> listeners = new CopyOnWriteArrayList<CategoryTreeListener>();

	/**
	 * Neither the state nor its list is ever null, so callers can test getCategories().isEmpty()
	 * directly.
	 */
	private volatile ModelState modelState = new ModelState(ModelState.State.LOADED, null, new ArrayList<Category>());

	CategoryTreeModel() {
	}

	public void addListener(CategoryTreeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(CategoryTreeListener listener) {
		listeners.remove(listener);
	}

	public ModelState getModelState() {
		return modelState;
	}

	/**
	 * Loads the categories in the current content language unless a load is running.
	 */
	public void loadCategories() {
		// A LOADING state means a task is running, so another request is ignored.
		if (modelState.getState() != ModelState.State.LOADING) {
			new LoadCategoriesTask().executeOnExecutor(ModelsFactory.getExecutor());
		}
	}

	private void setModelState(ModelState state) {
		modelState = state;
		for (CategoryTreeListener listener : listeners) {
			listener.onCategoriesChanged(state);
		}
	}

	private class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {

		private List<Category> categories;
		private Exception e;

		@Override
		protected void onPreExecute() {
			// The old list is dropped while loading; listeners see an empty list until the result
			// arrives.
			setModelState(new ModelState(ModelState.State.LOADING, null, new ArrayList<Category>()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				categories = ManagersFactory.getCommunicationManager().getCategories();
			} catch (Exception e) {
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// An empty list from the server is still a success without an exception. A null result
			// reports e, and a null result without an exception gives LOADED, empty, with no
			// error.
			setModelState(new ModelState(ModelState.State.LOADED, categories != null ? null : e,
					categories != null ? categories : new ArrayList<Category>()));
		}
	}
}
