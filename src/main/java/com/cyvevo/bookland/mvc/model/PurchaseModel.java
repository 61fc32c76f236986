/*
 * Sends a purchase request for one file of an item and, when the server returns the item, tells
 * the registered listeners that the item is now owned. The network call runs on the caller's
 * thread. The notification is posted to the main looper, so listener callbacks run on the main
 * thread no matter which thread bought the item. Listeners are kept in registration order, and a
 * listener added twice is called twice.
 */
package com.cyvevo.bookland.mvc.model;

import android.os.Handler;
import android.os.Looper;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.network.CommunicationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PurchaseModel {
	
	
	public interface PurchaseListener{
		void onItemOwned(Item item, FileModel file);
	}
	
	/**
	 * Bound to the main looper, so every posted notification runs on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<PurchaseListener> listeners = new ArrayList<PurchaseModel.PurchaseListener>();
	
	PurchaseModel(){
		
	}
	
	/**
	 * A null item from the server means nothing is notified and null is returned. Otherwise the
	 * first of the item's files whose id equals fileId is reported. If no file matches, listeners
	 * receive a null file.
	 */
	public Item purchaseItem(String itemId, long fileId) throws IOException, JSONException, AccountModel.AccountChangedException, InterruptedException{
		CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
		final Item item = communicationManager.purchase(itemId, fileId);
		if(item != null){
			FileModel purchasedFile = null;
			for (FileModel file : item.getFiles()) {
				if(file.getId() == fileId){
					purchasedFile = file;
					break;
				}
			}
			notifyItemOwned(item, purchasedFile);
		}
		return item;
	}
	
	public void addListener(PurchaseListener listener){
		listeners.add(listener);
	}
	public void removeListener(PurchaseListener listener){
		listeners.remove(listener);
	}
	
	
	/**
	 * The listener list is read when the runnable runs, not when it is posted, so a listener added
	 * in between is still called.
	 */
	private void notifyItemOwned(final Item item, final FileModel file){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				for (PurchaseListener listener : listeners) {
					listener.onItemOwned(item, file);
				}
				
			}
		});
	}
	

}
