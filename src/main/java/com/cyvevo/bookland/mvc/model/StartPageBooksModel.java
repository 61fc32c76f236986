/*
 * Keeps a paged list of books for one start-page list, either popular or newest. The list is
 * seeded from the already loaded start page, then grown by packs of up to 50 items from the books
 * category. Each start-page state change cancels a running load, clears the list and reseeds it.
 * loadNextPack starts a LoadBooksTask on the shared executor. The task's pre and post steps update
 * the shared ModelState. Listeners and getModelState get clones whose item list is a separate
 * copy, so later additions to the model's list do not reach them.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class StartPageBooksModel  implements StartPageState.StartPageStateListener {
	
	private static final String BOOKS_CATEGORY_PATH = "/books";

	private LoadBooksTask loadBooksTask;
	
	private ExecutorService executor = ModelsFactory.getExecutor();
	
	private Set<StartPageBooksListener> listeners = new HashSet<StartPageBooksModel.StartPageBooksListener>();
	
	private ModelState modelState = new ModelState();
	
	private CommunicationManager.SortOption sortOption;
	
	/**
	 * Only POPULAR and DATE are accepted; any other option throws. The list is seeded at once from
	 * the current start-page state and stays empty if that state is not loaded yet.
	 */
	StartPageBooksModel(CommunicationManager.SortOption sortOption) {
		if(sortOption != CommunicationManager.SortOption.POPULAR && sortOption != CommunicationManager.SortOption.DATE){
			throw new IllegalArgumentException("Incorrect sort option, only BEST_SELLER and LAST_UPDATES are permited");
		}
		this.sortOption = sortOption;
		getItemsFromStartPage(ModelsFactory.getStartPageModel().getState());
	}
	
	/**
	 * Does nothing unless a start page exists, no load is running and the list is not full. This
	 * keeps repeated scroll-triggered calls from starting overlapping loads.
	 */
	public void loadNextPack(){
		if(ModelsFactory.getStartPageModel().getState().getStartPage() != null){
			if(modelState.state != ModelState.State.LOADING){
				if(!modelState.isListFull()){
					loadBooksTask = new LoadBooksTask();
					loadBooksTask.executeOnExecutor(executor);
				}
			}
		}
	}
	
	public ModelState getModelState(){
		return modelState.clone();
	}
	
	
	public boolean addStartPageBooksListener(StartPageBooksListener listener){
		return listeners.add(listener);
	}
	
	public boolean removeStartPageBooksListener(StartPageBooksListener listener){
		return listeners.remove(listener);
	}


	private class LoadBooksTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Copied in onPreExecute so that the background step works from a fixed snapshot.
		 */
		private volatile CommunicationManager.SortOption sortOption;
		private volatile int offset, packSize;
		
		private Exception e;
		private Category category;
		@Override
		protected void onPreExecute() {
			modelState.state = ModelState.State.LOADING;
			modelState.e = null;
			notifyListeners(modelState.clone());
			sortOption = StartPageBooksModel.this.sortOption;
			// The offset counts every item already held, including the seeded start-page items.
			// For example, a totalCount of -1 gives a pack of 50. A total of 120 with 100 items
			// held gives 20, and with 30 held it gives 50.
			offset = modelState.items.size();
			int totalCount = modelState.totalCount;
			if(totalCount < 0){
				packSize = 50;
			}else{
				int itemsleft = totalCount - offset;
				if(itemsleft > 50){
					itemsleft = 50;
				}
				packSize = itemsleft;
			}
		}

		/**
		 * Any exception is stored rather than thrown, and category then stays null.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Context context = ApplicationContainer.getContext();
				int iconWidth = ItemCoverUtils.getGridItemsCoversWidth(context);
				category = ManagersFactory.getCommunicationManager().getCategory(BOOKS_CATEGORY_PATH, sortOption, CommunicationManager.SortDirection.DESC, packSize, offset, iconWidth, iconWidth);
			} catch (Exception e) {
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			modelState.state = ModelState.State.LOADED;
			modelState.e = e;
			// If the reply has no item list, the state still becomes LOADED with the stored
			// exception and the items unchanged. A server total of 3500 is capped to 2000, so
			// isListFull stops paging once 2000 items are held.
			if(category != null && category.getItems() != null && category.getItems().getItems() != null){
				int serverTotalCount = category.getItems().getTotalCount();
				int cappedTotalCount = serverTotalCount > 2000 ? 2000 : serverTotalCount;
				
				modelState.totalCount = cappedTotalCount;
				
				category.getItems().trimFilesToSize(1);
				category.getItems().trimFilesToSize(1);
				
				modelState.items.addAll(category.getItems().getItems());
			}
			notifyListeners(modelState.clone());
		}
	}
	
	@Override
	public void onStateChanged(StartPageState state) {
		// Listeners first get an empty state from reset. They get a second, seeded state only if
		// the start page supplied items.
		reset();
		if(getItemsFromStartPage(state)){
			notifyListeners(modelState.clone());
		}
	}
	
	private boolean getItemsFromStartPage(StartPageState state){
		boolean hasItems = false;
		// Fills only for a loaded state with a start page present. Otherwise the list stays as it
		// is.
		if(state.getState() == StartPageState.STATE_LOADED){
			if(state.getStartPage() != null){
				List <ItemShort> startPageItems = new ArrayList<ItemShort>();
				switch (sortOption) {
				case POPULAR:
					// Start-page list 0 is used for POPULAR and list 1 for DATE.
					startPageItems = state.getStartPage().getStartPagesBookList().get(0).getItemsList().getItems();
					break;
				case DATE:
					startPageItems = state.getStartPage().getStartPagesBookList().get(1).getItemsList().getItems();
					break;
				default:
					break;
				}
				modelState.items.addAll(startPageItems);
				((ArrayList<ItemShort>)modelState.items).trimToSize();
				hasItems = true;
			}
		}
		return hasItems;
		
	}
	
	private void reset(){
		// The running task is cancelled only while the state says LOADING. Otherwise the reference
		// is kept and just the state is cleared.
		if(loadBooksTask != null && modelState.state == ModelState.State.LOADING){
			loadBooksTask.cancel(true);
			loadBooksTask = null;
		}
		modelState.clear();
		notifyListeners(modelState.clone());
	}
	
	private void notifyListeners(final ModelState state){
	
		for (StartPageBooksListener listener : listeners) {
			listener.onModelStateChanged(state);
		}
	
	}
	
	public static interface StartPageBooksListener{
		void onModelStateChanged(ModelState state);
	}
	
	
	
	/**
	 * Snapshot of the list passed to listeners. A totalCount of -1 means the server total is not
	 * known until the first pack arrives.
	 */
	public static class ModelState implements Cloneable{
		
		private Exception e;
		private List<ItemShort> items = new ArrayList<ItemShort>();
		private int totalCount = -1;
		private State state = State.LOADED;
	
		public ModelState(){
			
		}
		
		/**
		 * The clone is shallow except for the item list, which is copied. Because the class
		 * implements Cloneable, super.clone does not throw here.
		 */
		@Override
		public ModelState clone() {
			ModelState copy = null;
			try {
				copy = (ModelState) super.clone();
				copy.items = new ArrayList<ItemShort>(items);
				
			} catch (CloneNotSupportedException e) {
				OSTLogger.e("Could not clone Modelstate", e);
			}
			return copy;
		}
		
		public State getState() {
			return state;
		}
		
		public Exception getException() {
			return e;
		}
		
		/**
		 * Returns this instance's own list. For a clone, that is the clone's copy.
		 */
		public List<ItemShort> getItems() {
			return items;
		}
		
		public int getTotalCount() {
			return totalCount;
		}
		
		/**
		 * Never true while totalCount is unknown (-1) or 0. A total that shrank below the items
		 * already held also counts as full.
		 */
		public boolean isListFull(){
			return totalCount > 0 && items.size() >= totalCount;
		}
		
		/**
		 * Restores the initial values: no error, no items, unknown total and LOADED.
		 */
		private void clear(){
			e = null;
			items.clear();
			totalCount = -1;
			state = State.LOADED;
			((ArrayList<ItemShort>)items).trimToSize();
		}
		
		@Override
		public String toString() {
			return  "ModelState [e=" + e + ", items size =" + items.size() + ", totalCount=" + totalCount + ", state=" + state + "]";
		}
		public enum State{
			LOADING,
			LOADED
		}
		
	}
	
	
	
}
