/*
 * Lazily creates and caches the app's shared models. Single instances use double-checked locking
 * on volatile fields, and per-key models live in ConcurrentHashMaps. All creation and removal
 * synchronizes on the ModelsFactory class lock. When a model is created it is registered as a
 * listener on the models it depends on, and removing it detaches those listeners again and cancels
 * its loading. The same calls also hand out a shared thread pool to the rest of the package.
 */
package com.cyvevo.bookland.mvc.model;

import android.annotation.SuppressLint;
import android.os.Build;

import com.cyvevo.bookland.network.CommunicationManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread safe factory methods allowing to cache models in application context.<br>
 * <b>Contract:</b>
 * <li>for independent models factory method will return always the same instance.</li>
 * <li>for models stored in collection factory method returns different instance each time when collection is cleared
 * and requested corresponding instance doesn't exist in collection.</li>
 */
public class ModelsFactory {

    /**
     * Used as both core and maximum size. Because the queue is unbounded, no more than five
     * threads ever run and extra tasks wait in the queue.
     */
    private static final int CORE_POOLS_SIZE = 5;
    private static final ExecutorService executor = createExecutor();
    private static volatile ContentSettingsModel contentSettingsModel;
    private static volatile StartPageModel startPageModel;
    private static volatile SearchModel searchmodel;
    /**
     * Keyed caches. A concurrent map lets the first lock-free get in each accessor run safely
     * alongside writers.
     */
    private static volatile ConcurrentHashMap<CommunicationManager.SortOption, StartPageBooksModel> startPageBooksModels = new ConcurrentHashMap<CommunicationManager.SortOption, StartPageBooksModel>();
    private static volatile CategoryTreeModel categoryTreeModel;
    private static volatile ConcurrentHashMap<String, BookModel> itemModelsMap = new ConcurrentHashMap<String, BookModel>();
    private static volatile ConcurrentHashMap<String, CategoryModel> categoryModelsMap = new ConcurrentHashMap<String, CategoryModel>();
    private static volatile AccountModel accountModel;
    private static volatile DrmModel drmModel;
    private static volatile BooksLoaderModel booksLoaderModel;
    private static volatile PurchaseModel purchaseModel;
    
    static ExecutorService getExecutor(){
        return executor;
    }

    /**
     * The first check avoids locking once the model exists. The second check under the lock stops
     * two threads that both saw null from creating two instances. The volatile field makes the
     * fully built object visible to other threads. Because Java monitors are reentrant, getters
     * may call each other while holding the lock.
     */
    public static StartPageModel getStartPageModel(){
        if(startPageModel == null){
            synchronized(ModelsFactory.class){
                if(startPageModel == null){
                    startPageModel = new StartPageModel();
                }
            }
        }
        return startPageModel;
    }

    public static CategoryTreeModel getCategoryTreeModel(){
        if(categoryTreeModel == null){
            synchronized(ModelsFactory.class){
                if(categoryTreeModel == null){
                    categoryTreeModel = new CategoryTreeModel();
                }
            }
        }
        return categoryTreeModel;
    }

    public static AccountModel getAccountModel() {
        if(accountModel == null) {
            synchronized (ModelsFactory.class) {
                if(accountModel == null) {
                    accountModel = new AccountModel();
                }
            }
        }
        return accountModel;
    }

    public static DrmModel getDrmModel(){
        if(drmModel == null){
        	synchronized (ModelsFactory.class) {
	            if(drmModel == null){
	            	drmModel = new DrmModel();
	            }
            }
        }
        return drmModel;
    }

    public static ContentSettingsModel getContentSettingsModel() {
        if(contentSettingsModel == null) {
        	synchronized (ModelsFactory.class) {
        		if(contentSettingsModel == null) {
        			contentSettingsModel = new ContentSettingsModel();
        		}
        	}
        }
        return contentSettingsModel;
    }
    
    /**
     * The new loader model is registered with the account model before it is published to other
     * threads.
     */
    public static BooksLoaderModel getBooksLoaderModel(){
    	if(booksLoaderModel == null){
    		synchronized (ModelsFactory.class) {
    			if(booksLoaderModel == null){
    				booksLoaderModel = new BooksLoaderModel();
    				getAccountModel().addAccountModelListener(booksLoaderModel);
    			}
    		}
    	}
    	return booksLoaderModel;
    }

    /**
     * Method create instance of CategoryModel if it's absent in models collection
     *
     * @param  categoryPath  path to category
     * @see    CategoryModel
     */
    public static CategoryModel getCategoryModel(String categoryPath) {
        // Creation and registration happen together under the lock. The content-settings and
        // account models are created on demand if they do not exist yet.
        if (categoryModelsMap.get(categoryPath) == null) {
            synchronized (ModelsFactory.class) {
                if (categoryModelsMap.get(categoryPath) == null) {
                    CategoryModel model = new CategoryModel(categoryPath);
                    categoryModelsMap.put(categoryPath, model);
                    getContentSettingsModel().addListener(model);
                    getAccountModel().addAccountModelListener(model);
                }
            }
        }
        return categoryModelsMap.get(categoryPath);
    }

    /**
     * The lock-free check skips locking for absent paths. The private method checks again once the
     * lock is held.
     */
    public static void removeCategoryModel(String categoryPath) {
        if (categoryModelsMap.get(categoryPath) != null) {
            synchronized (ModelsFactory.class) {
                removeCategoryModelNotSynchronized(categoryPath);
            }
        }
    }

    /**
     * Callers must hold the class lock. The loading task is cancelled and listeners are detached
     * before the entry is removed, so a dropped model gets no further callbacks.
     */
    private static void removeCategoryModelNotSynchronized(String categoryPath) {
        if (categoryModelsMap.get(categoryPath) != null) {
            CategoryModel model = categoryModelsMap.get(categoryPath);
            model.cancelLoadTask();
            getContentSettingsModel().removeListener(model);
            getAccountModel().removeAccountModelListener(model);
            categoryModelsMap.remove(categoryPath);
        }
    }

    public static void clearCategoryModelsMap() {
        synchronized (ModelsFactory.class) {
            // Removal through the entry-set iterator is supported by ConcurrentHashMap. As in a
            // single removal, the load is cancelled and listeners are detached before each entry
            // is dropped.
            Iterator<Map.Entry<String, CategoryModel>> iterator = categoryModelsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CategoryModel> entry = iterator.next();
                entry.getValue().cancelLoadTask();
                getContentSettingsModel().removeListener(entry.getValue());
                getAccountModel().removeAccountModelListener(entry.getValue());
                iterator.remove();
            }
        }
    }
    
    /**
     * Method create instance of BookModel if it's absent in models collection
     *
     * @param  itemId  id of item linked with this model
     * @see    BookModel
     */
    public static BookModel getItemModel(String itemId) {
        // Each book model listens to three sources: content settings, account state and loader
        // settings. clearItemModelsMap detaches all three.
        if (itemModelsMap.get(itemId) == null) {
            synchronized (ModelsFactory.class) {
                if (itemModelsMap.get(itemId) == null) {
                    BookModel model = new BookModel(itemId);
                    itemModelsMap.put(itemId, model);
                    getContentSettingsModel().addListener(model);
                    getAccountModel().addAccountModelListener(model);
                    getBooksLoaderModel().addSettingsListener(model);
                }
            }
        }
        return itemModelsMap.get(itemId);
    }

    /**
     * Here listeners are detached before the load task is cancelled, the reverse of the category
     * order. A later getItemModel for the same id builds a new instance.
     */
    public static void clearItemModelsMap() {
        synchronized (ModelsFactory.class) {
            Iterator<Map.Entry<String, BookModel>> iterator = itemModelsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BookModel> entry = iterator.next();
                BookModel model = entry.getValue();
                getContentSettingsModel().removeListener(model);
                getAccountModel().removeAccountModelListener(model);
                getBooksLoaderModel().removeSettingsListener(model);
                model.cancelLoadTask();
                iterator.remove();
            }
        }
    }
    
    public static PurchaseModel getPurchaseModel(){
    	if(purchaseModel == null){
    		synchronized (ModelsFactory.class) {
    			if(purchaseModel == null){
    				purchaseModel = new PurchaseModel();
    			}
    		}
    	}
    	return purchaseModel;
    }
    
    public static SearchModel getSearchModel() {
        if(searchmodel == null) {
            synchronized (ModelsFactory.class) {
                if(searchmodel == null) {
                	searchmodel = new SearchModel();
                }
            }
        }
        return searchmodel;
    }
    
    /**
     * Method create instance of StartPageBooksModel if it's absent in models collection
     *
     * @param  sortOption   type of sorting applied to content of {@link StartPageBooksModel}
     * @return  instance of {@link StartPageBooksModel}
     * @see     StartPageBooksModel
     */
    public static StartPageBooksModel getStartPageBooksModel(CommunicationManager.SortOption sortOption) {
        // The model is subscribed to start-page changes before it is put in the map, so no other
        // thread can obtain it unsubscribed.
        if (startPageBooksModels.get(sortOption) == null) {
            synchronized (ModelsFactory.class) {
                if (startPageBooksModels.get(sortOption) == null) {
                    StartPageBooksModel model = new StartPageBooksModel(sortOption);
                    getStartPageModel().addListener(model);
                    startPageBooksModels.put(sortOption, model);
                }
            }
        }
        return startPageBooksModels.get(sortOption);
    }

    /**
     * allowCoreThreadTimeOut needs API 9, the first level above FROYO. On those versions idle core
     * threads exit after the 60-second keep-alive. On older versions the five threads stay alive
     * once started.
     */
    @SuppressLint("NewApi")
	private static ThreadPoolExecutor createExecutor(){
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                CORE_POOLS_SIZE, CORE_POOLS_SIZE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
        	executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }
}
