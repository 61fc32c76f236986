/*
 * Runs book file downloads as a started background service: loadBookFile packs an item and a file
 * into an intent, onStartCommand hands them to the shared loader model, and the service listens to
 * that model. It stops itself once the model reports that all loads are finished or cancelled. On
 * destroy it cancels unfinished loads and unregisters as a listener.
 */
package com.cyvevo.bookland.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.OSTLogger;

public class BooksLoadService extends Service implements BooksLoaderModel.LoadsListener {

	private static final String LOG_TAG = BooksLoadService.class.getSimpleName();

	private static final String ITEM_KEY = "BooksLoadService.itemKey";

	private static final String FILE_KEY = "BooksLoadService.fileKey";

	/**
	 * Each call goes to the running service instance, or creates one; the item and file travel as
	 * parcelable extras.
	 */
	public static void loadBookFile(Context context, Item item, FileModel file) {
		Intent serviceIntent = new Intent(context, BooksLoadService.class);
		serviceIntent.putExtra(ITEM_KEY, item);
		serviceIntent.putExtra(FILE_KEY, file);
		context.startService(serviceIntent);
	}

	BooksLoaderModel loaderModel;

	@Override
	public void onCreate() {
		super.onCreate();
		// The service registers as a listener here so that completion callbacks can stop it;
		// onDestroy removes the registration.
		loaderModel = ModelsFactory.getBooksLoaderModel();
		loaderModel.addLoadsListener(this);
		OSTLogger.d(LOG_TAG, "service created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Item item = intent.getParcelableExtra(ITEM_KEY);
		FileModel file = intent.getParcelableExtra(FILE_KEY);
		// A download starts only when both extras are present; otherwise the command is just
		// logged.
		if (item != null && file != null) {
			loaderModel.downloadBook(this, item, file);
		}
		OSTLogger.d(LOG_TAG, "command received for:\n" + item + "\nfile:\n" + file);
		// START_NOT_STICKY means the system does not recreate the service after its process is
		// killed, so interrupted downloads are not resumed automatically.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Loads still running are cancelled so they do not outlive the service.
		if (!loaderModel.isFinished()) {
			loaderModel.cancelLoadings();
		}
		loaderModel.removeLoadsListener(this);
		OSTLogger.d(LOG_TAG, "service destroyed");
		super.onDestroy();
	}

	@Override
	public void onItemQueued(String itemId, FileModel file) {

	}

	@Override
	public void onStartLoading(String itemId, FileModel file) {

	}

	@Override
	public void onLoadFinished(BooksLoaderModel.LoadsListener.LoadResult result, String itemId, FileModel file) {
		// One finished file is not enough: the service stops only when the model reports that no
		// loads remain.
		if (loaderModel.isFinished()) {
			OSTLogger.d(LOG_TAG, "all item files loaded, stopping service");
			stopSelf();
		}
	}

	@Override
	public void onLoadsCancelled() {
		OSTLogger.d(LOG_TAG, "loading cancelled, stopping service");
		stopSelf();
	}
}
