/*
 * Downloads books one at a time on a single background thread and reports their state to listeners
 * on the main thread. downloadBook marks an item as queued and hands a BookLoadTask to the
 * executor; when the task runs, posted main-thread steps move the item from the queued map to the
 * loading map and finally drop it, firing onItemQueued, onStartLoading and onLoadFinished. The
 * task picks a route (purchase then authenticated URL, direct URL, or a redirect-following sample
 * request), writes the response into the download folder and, for Adobe DRM ACSM responses, hands
 * the file to native fulfilment whose callbacks report progress and completion. cancelLoadings
 * clears both maps and interrupts the worker, which the task checks between steps; the cleared
 * maps also keep late posted events from reaching listeners.
 */
package com.cyvevo.bookland.mvc.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountChangedException;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountStateListener;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel.LoadsListener.LoadResult;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel.LoadsListener.LoadResult.LoadStatus;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.network.parser.JSONParserResponseStatus;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * Implements AccountStateListener only to abort all downloads when the login state changes; the
 * other account callbacks are empty.
 */
public class BooksLoaderModel implements AccountStateListener {

	private static final String LOG_TAG = BooksLoaderModel.class.getSimpleName();

	/**
	 * Core and maximum pool size are both 1, so queued tasks run strictly one after another in
	 * submission order.
	 */
	private static final int CORE_POOLS_SIZE = 1;
	/**
	 * Progress is reported on a fixed 0 to 1000 scale rather than in bytes, so HTTP progress and
	 * DRM fulfilment progress share one range.
	 */
	private static final long MAX_PROGRESS = 1000;
	/**
	 * Resource type name passed to getIdentifier when looking up DRM error texts.
	 */
	private static final String STRING = "string";

	/**
	 * Per-item progress callback, registered through addFileListener and called on the main
	 * thread.
	 */
	public interface FileListener {
		public void onProgress(final long progress, final long maxProgress, final String itemId, final FileModel fileModel);
	}

	/**
	 * onItemQueued is called directly from downloadBook on the caller's thread; the other
	 * callbacks arrive through the main-looper handler.
	 */
	public interface LoadsListener {
		public static class LoadResult {

			public enum LoadStatus {
				ERROR, SUCCESS
			}

			/**
			 * Starts as ERROR, so any path that never marks success reports a failure.
			 */
			private LoadStatus status = LoadStatus.ERROR;
			private Exception e;
			/**
			 * String resource id for a user-facing message; stays 0 when no path sets one.
			 */
			private int descriptiveMessageId;
			/**
			 * Filled only for non-200 server responses and DRM error callbacks; formResultModel
			 * never sets it.
			 */
			private String statusText;

			public LoadStatus getStatus() {
				return status;
			}
			public Exception getE() {
				return e;
			}
			public int getDescriptiveMessageId() {
				return descriptiveMessageId;
			}

			public String getStatusText() {
				return statusText;
			}
		}

		public void onStartLoading(final String itemId, final FileModel fileModel);

		public void onItemQueued(final String itemId, final FileModel fileModel);

		public void onLoadFinished(final LoadResult result, final String itemId, final FileModel fileModel);

		public void onLoadsCancelled();
	}

	public interface SettingsListener {

		public void onDownloadFolderUpdated(final String folder);
	}

	private ThreadPoolExecutor executor;

	/**
	 * Bound to the main looper, so every queued-to-loading-to-finished transition and every
	 * progress callback runs on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Items accepted by downloadBook but not yet started; an entry moves to
	 * currentlyLoadingItemsFiles when its task begins, so an id is in at most one of the two maps.
	 */
	private final HashMap<String, FileModel> queuedItemFiles = new HashMap<String, FileModel>();
	private final HashMap<String, FileModel> currentlyLoadingItemsFiles = new HashMap<String, FileModel>();

	private final ArrayList<BooksLoaderModel.LoadsListener> loadsListeners = new ArrayList<BooksLoaderModel.LoadsListener>();

	private final ArrayList<SettingsListener> modelSettingsListeners = new ArrayList<SettingsListener>();
	/**
	 * Keyed by item id; postProgress reads it from the worker thread while listeners are added and
	 * removed elsewhere.
	 */
	private ConcurrentHashMap<String, ArrayList<BooksLoaderModel.FileListener>> fileLoadsListeners = new ConcurrentHashMap<String, ArrayList<BooksLoaderModel.FileListener>>();

	private PreferencesManager prefsManager = ManagersFactory.getPrefferencesmanager();
	/**
	 * Read by the worker when it builds the target file, so a change made while a task is queued
	 * is picked up by that task.
	 */
	private volatile String downloadFolderPath;

	private static final boolean DIRECT_DOWNLOAD_ACSM = true;

	/**
	 * Package-private; seeds the cached folder from preferences.
	 */
	BooksLoaderModel() {
		downloadFolderPath = prefsManager.getDownloadDirecory();
	}

	/**
	 * Re-reads the folder from preferences on each call; when that is not the same String
	 * reference as the cached one, it is cached and settings listeners are notified before it is
	 * returned.
	 */
	public String getDownloadFolder() {
		String downloadDirectory = prefsManager.getDownloadDirecory();
		if (downloadFolderPath != downloadDirectory) {
			downloadFolderPath = downloadDirectory;
			for (SettingsListener listener : modelSettingsListeners) {
				listener.onDownloadFolderUpdated(downloadFolderPath);
			}
		}
		return downloadFolderPath;
	}

	/**
	 * Persists and broadcasts the folder only when it is not the same reference as the cached
	 * value.
	 */
	public void setDownloadFolder(String folder) {
		if (downloadFolderPath != folder) {
			downloadFolderPath = folder;
			prefsManager.setDownloadDirecory(downloadFolderPath);
			for (SettingsListener listener : modelSettingsListeners) {
				listener.onDownloadFolderUpdated(folder);
			}
		}
	}

	/**
	 * Items already queued or loading, and items that are neither acquired, free (price amount 0)
	 * nor samples, are ignored without any callback. Accepted items are recorded and announced
	 * before the task is submitted.
	 */
	public void downloadBook(final Context context, final Item item, final FileModel fileModel) {
		// The executor is null before the first download and after cancelLoadings, so it is
		// rebuilt lazily here.
		if (executor == null) {
			createExecutor();
		}

		final String itemId = item.getId();
		if (!isQueuedOrLoading(item.getId()) && (item.isAquired() || (item.getPrice().getAmount() == 0) || item.isSample())) {
			queuedItemFiles.put(itemId, fileModel);
			for (LoadsListener loadListener : loadsListeners) {
				loadListener.onItemQueued(item.getId(), fileModel);
			}
			BookLoadTask loadTask = new BookLoadTask(context, item, fileModel);
			executor.execute(loadTask);
		}
	}

	public boolean isQueuedOrLoading(final String itemId) {
		return isQueued(itemId) || isLoading(itemId);
	}

	public boolean isQueued(final String itemId) {
		return queuedItemFiles.containsKey(itemId);
	}

	public boolean isLoading(final String itemId) {
		return currentlyLoadingItemsFiles.containsKey(itemId);
	}

	/**
	 * Queued entries are checked first; unknown ids give null.
	 */
	public FileModel getItemFile(final String itemId) {
		return isQueued(itemId) ? queuedItemFiles.get(itemId) : isLoading(itemId) ? currentlyLoadingItemsFiles.get(itemId) : null;
	}

	public void addLoadsListener(LoadsListener listener) {
		loadsListeners.add(listener);
	}

	public void removeLoadsListener(LoadsListener listener) {
		loadsListeners.remove(listener);
	}

	public void addSettingsListener(SettingsListener listener) {
		modelSettingsListeners.add(listener);
	}

	public void removeSettingsListener(SettingsListener listener) {
		modelSettingsListeners.remove(listener);
	}

	/**
	 * Several listeners may watch one item; the list is created on first registration.
	 */
	public void addFileListener(BooksLoaderModel.FileListener listener, String itemId) {
		if (!fileLoadsListeners.containsKey(itemId)) {
			fileLoadsListeners.put(itemId, new ArrayList<FileListener>());
		}
		fileLoadsListeners.get(itemId).add(listener);
	}

	/**
	 * Removes the listener from the first item list that holds it and stops; unlike the
	 * item-specific overload, an emptied list is kept.
	 */
	public boolean removeFileListener(BooksLoaderModel.FileListener listener) {
		boolean removed = false;
		for (String itemId : fileLoadsListeners.keySet()) {
			removed = fileLoadsListeners.get(itemId).remove(listener);
			if (removed) {
				break;
			}
		}
		return removed;
	}

	/**
	 * Drops the item's entry once its list is empty, so postProgress stops posting for that item.
	 */
	public boolean removeFileListener(BooksLoaderModel.FileListener listener, String itemId) {
		boolean removed = false;
		if (fileLoadsListeners.containsKey(itemId) && fileLoadsListeners.get(itemId) != null) {
			List<FileListener> listeners = fileLoadsListeners.get(itemId);
			removed = listeners.remove(listener);
			if (listeners.isEmpty()) {
				fileLoadsListeners.remove(itemId);
			}
		}
		return removed;
	}

	/**
	 * True when nothing is queued or loading; right after cancelLoadings this holds.
	 */
	public boolean isFinished() {
		return currentlyLoadingItemsFiles.isEmpty() && queuedItemFiles.isEmpty();
	}

	public int getLoadsCount() {
		return currentlyLoadingItemsFiles.size() + queuedItemFiles.size();
	}

	/**
	 * Clearing the maps first means events already posted by running tasks find nothing to move or
	 * remove and stay silent. shutdownNow interrupts the worker, which BookLoadTask sees through
	 * isTerminated, and drops tasks still waiting in the queue.
	 */
	public void cancelLoadings() {
		OSTLogger.d(LOG_TAG, "canceling loadings");

		queuedItemFiles.clear();
		currentlyLoadingItemsFiles.clear();

		if (executor != null) {
			executor.shutdownNow();
			executor = null;
			OSTLogger.d(LOG_TAG, "executor terminated");
		}

		for (LoadsListener loadListener : loadsListeners) {
			loadListener.onLoadsCancelled();
		}
	}

	/**
	 * allowCoreThreadTimeOut lets the single idle thread exit after 10 seconds where the platform
	 * supports it.
	 */
	@SuppressLint("NewApi")
	private ThreadPoolExecutor createExecutor() {
		executor = new ThreadPoolExecutor(CORE_POOLS_SIZE, CORE_POOLS_SIZE, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			executor.allowCoreThreadTimeOut(true);
		}
		return executor;
	}

	/**
	 * If the item was cancelled before this runs, remove returns null and no onStartLoading fires.
	 */
	private void postLoadStarted(final String itemId, final FileModel fileModel) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				FileModel file = queuedItemFiles.remove(itemId);
				if (file != null) {
					currentlyLoadingItemsFiles.put(itemId, file);

					for (LoadsListener loadListener : loadsListeners) {
						loadListener.onStartLoading(itemId, fileModel);
					}
				}
			}
		});
	}

	/**
	 * Skips posting when nobody listens to the item. On the main thread it checks again that
	 * listeners remain and the item is still loading, so progress arriving after cancel or finish
	 * is dropped.
	 */
	private void postProgress(final long count, final long totalCount, final String itemId, final FileModel fileModel) {
		if (fileLoadsListeners.containsKey(itemId) && fileLoadsListeners.get(itemId).size() != 0) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (fileLoadsListeners.containsKey(itemId) && currentlyLoadingItemsFiles.containsKey(itemId)) {
						for (BooksLoaderModel.FileListener fileListener : fileLoadsListeners.get(itemId)) {
							fileListener.onProgress(count, totalCount, itemId, fileModel);
						}
					}
				}
			});
		}
	}

	/**
	 * Only the first finish for an item reaches listeners, since its loading entry is removed
	 * then; a later or post-cancel call finds nothing.
	 */
	private void postLoadFinished(final LoadResult loadResult, final String itemId, final FileModel fileModel) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (currentlyLoadingItemsFiles.remove(itemId) != null) {
					for (LoadsListener loadListener : loadsListeners) {
						loadListener.onLoadFinished(loadResult, itemId, fileModel);
					}
				}
			}
		});
	}

	@Override
	public void onLogStateChanged(boolean logged) {
		cancelLoadings();
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo info) {

	}

	@Override
	public void onAccountCurrencyChanged() {

	}

	/**
	 * Progress is posted only when more than 40 ms and more than 0.33 percent of the content
	 * length have passed since the last post, or when the last byte arrives.
	 */
	private static final float LOAD_PROGRESS_PERCENT_TRESHOLD = 0.33f;
	private static final int LOAD_PROGRESS_TIME_TRESHOLD_MS = 40;

	/**
	 * Runs one download on the worker thread and also receives the native DRM callbacks for ACSM
	 * fulfilment; everything it needs from the Item is copied at construction.
	 */
	private class BookLoadTask implements Runnable, AdobeDrmMessageCallBack {

		private static final String HEADER_CONTENT_DISPOSITION = "content-disposition";
		private static final String HEADER_FILENAME = "filename";
		private static final String HEADER_ATTACHMENT = "attachment";

		private final FileModel fileModel;
		private final String itemId;
		private final boolean aquired;
		private boolean isSample;
		private String sampleUrl;
		private Context context;

		private BookLoadTask(Context context, Item item, FileModel fileModel) {
			this.context = context;
			this.fileModel = fileModel;
			this.itemId = item.getId();
			this.aquired = item.isAquired();
			this.isSample = item.isSample();
			this.sampleUrl = item.getSample();
		}

		/**
		 * Leaves statusText untouched; callers set it separately where needed.
		 */
		private void formResultModel(final LoadResult result, final LoadStatus loadStatus, Exception e, int descriptiveMessageId) {
			result.status = loadStatus;
			result.e = e;
			result.descriptiveMessageId = descriptiveMessageId;
		}

		@Override
		public void run() {
			// A task started on an already interrupted worker ends without any event.
			if (isTerminated()) {
				return;
			}

			// Posted before any network work, so listeners see the start even if the connection
			// later fails.
			postLoadStarted(itemId, fileModel);

			final CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();

			OSTLogger.d(LOG_TAG, "start loading item " + itemId + ", file format " + fileModel.getFileFormat().getIdentifier());

			HttpResponse connection = null;
			HttpClient httpclient = null;
			final LoadResult result = new LoadResult();
			// Logged-in users download through the authenticated URL, buying a not-yet-acquired
			// item first to obtain it; anonymous users need a direct download URL.
			if (!this.isSample) {

				try {
					if (ModelsFactory.getAccountModel().isLogged()) {
						if (!aquired) {
							OSTLogger.d(LOG_TAG, "purchase item for history");
							// The purchase response carries file URLs; the one whose file id
							// matches replaces the URL on fileModel.
							Item item = ModelsFactory.getPurchaseModel().purchaseItem(itemId, fileModel.getId());
							if (item != null) {
								if (isTerminated()) {
									return;
								}
								// adding urls got after purchase
								for (FileModel processedFile : item.getFiles()) {
									if (processedFile.getId() == fileModel.getId()) {
										fileModel.setUrl(processedFile.getUrl());
									}
								}
							}
						}
						if (isTerminated()) {
							return;
						}
						// With no URL the connection stays null and the result keeps its default
						// ERROR with message id 0.
						if (!StringUtils.isEmpty(fileModel.getUrl())) {
							connection = communicationManager.getAuthDownloadResponse(fileModel.getUrl());
						} else {
							OSTLogger.e(LOG_TAG, "No url to download item for authenticated user");
						}
					} else {
						if (!StringUtils.isEmpty(fileModel.getDirectDownloadUrl())) {
							if (isTerminated()) {
								return;
							}
							OSTLogger.d(LOG_TAG, "direct download (" + fileModel.getDirectDownloadUrl() + ")");
							connection = communicationManager.getDirectDownloadResponse(fileModel.getDirectDownloadUrl());
						} else {
							OSTLogger.e(LOG_TAG, "not able to download file");
							// Without a direct URL an anonymous user cannot download, reported as
							// a login-state error.
							formResultModel(result, LoadStatus.ERROR, new IllegalStateException(),
								R.string.error_logged_state_changed);
						}
					}
				} catch (AccountChangedException ace) {
					OSTLogger.e(LOG_TAG, "account state changed!", ace);
					formResultModel(result, LoadStatus.ERROR, ace, R.string.error_logged_state_changed);
				} catch (Exception e) {
					OSTLogger.e(LOG_TAG, "could not get download response from server", e);
					formResultModel(result, LoadStatus.ERROR, e, R.string.error_network_error);
				}
			} else {
				// Samples bypass the communication manager and use a plain client that follows
				// redirects. It is shut down once the sample is read.
				try {
					httpclient = new DefaultHttpClient();
					HttpClientParams.setRedirecting(httpclient.getParams(), true);
					HttpGet httpGet = new HttpGet(sampleUrl);
					connection = httpclient.execute(httpGet);
				} catch (IOException e) {
					OSTLogger.e(LOG_TAG, "could not get download response from server", e);
					formResultModel(result, LoadStatus.ERROR, e, R.string.error_network_error);
				}
			}

			// Any error from the route above is already in result and is delivered by the final
			// postLoadFinished.
			if (connection == null) {
				OSTLogger.e(LOG_TAG, "could not open connection to load book");
			} else {
				OSTLogger.d(LOG_TAG, "got response from server");
				// The response counts as an ACSM licence when any Content-Type element matches the
				// Adobe ADEPT MIME type.
				boolean isAdobeDrmFile = false;
				Header contentType = connection.getEntity().getContentType();
				if (contentType != null) {
					HeaderElement values[] = contentType.getElements();
					for (HeaderElement value : values) {
						if (ACSM_MIME_TYPE.equals(value.getName())) {
							isAdobeDrmFile = true;
							break;
						}
					}
				}

				InputStream inputStream = null;
				OutputStream outputStream = null;

				String filename;

				// Created if missing before any file is written into it.
				File downloadDirectory = new File(downloadFolderPath);
				downloadDirectory.mkdirs();

				Header header = connection.getFirstHeader(HEADER_CONTENT_DISPOSITION);
				String samplePrefix = (isSample) ? "sample_" : "";
				// Default name from the item id and the file model's name, with a sample_ prefix
				// for samples.
				filename = samplePrefix + FileUtils.getItemFileName(itemId, fileModel.getFileName());// getting default file name for item

				// A Content-Disposition attachment filename replaces the default only when its
				// canonical path stays inside the download folder; only the first attachment
				// element is examined.
				if (header != null) {
					HeaderElement elements[] = header.getElements();
					for (HeaderElement value : elements) {
						if (HEADER_ATTACHMENT.equals(value.getName())) {
							NameValuePair nvp = value.getParameterByName(HEADER_FILENAME);
							if (nvp != null) {
								final String filenameValue = nvp.getValue();
								if (filenameValue != null && filenameValue.length() > 0) {
									final String headerFilename = samplePrefix + FileUtils.getItemFileName(itemId, filenameValue);// getting file name from headers and use it to save file
									if (isInsideFolder(downloadDirectory, new File(downloadDirectory, headerFilename))) {
										filename = headerFilename;
									} else {
										OSTLogger.e(LOG_TAG, "file name from headers points outside the download folder: " + filenameValue);
									}
								}
							}
							break;
						}
					}
				}
				// ACSM files must end in .acsm, checked case-insensitively: a name ending in .pdf
				// gets .acsm appended after it, while one ending in .ACSM is kept.
				String postfix = ACSM_EXT;
				if (isAdobeDrmFile && (TextUtils.isEmpty(filename) || !filename.toLowerCase(Locale.US).endsWith(postfix))) {
					if (TextUtils.isEmpty(filename)) {
						filename = samplePrefix + FileUtils.getItemFileName(itemId, fileModel.getFileName());
					}
					filename = filename + postfix;
				}

				final File bookFile = new File(downloadDirectory, filename);

				// Only a 200 response is written to disk; any other status reads the body for a
				// server status text instead.
				if (connection.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					OSTLogger.d(LOG_TAG, "writing to file " + filename);
					try {
						long totalProgressCount = connection.getEntity().getContentLength();
						OSTLogger.d(LOG_TAG, "total size : " + totalProgressCount / 1024 + " KB");
						// Scale from bytes to the 0..1000 range: 2,000,000 bytes gives k = 0.0005,
						// so 500,000 bytes read shows 250.
						double k = (double) MAX_PROGRESS / totalProgressCount;
						postProgress(0, MAX_PROGRESS, itemId, fileModel);
						long lastShowedProgress = 0;
						long lastShowedProgressTimestamp = 0;
						// Roughly 0.33 percent of the length: 1,000,000 bytes gives (int) 330000.0
						// / 100 = 3300. An unknown length of -1 gives 0.
						long fileSizeTreshold = (int) (totalProgressCount * LOAD_PROGRESS_PERCENT_TRESHOLD) / 100;
						int bytesRead;
						long uptoNow = 0;
						byte[] buffer = new byte[1024];
						// Removes any earlier copy and its database entry before writing the new
						// one.
						bookFile.delete();
						FileUtils.deleteFileFromDB(bookFile);
						outputStream = new FileOutputStream(bookFile);
						inputStream = connection.getEntity().getContent();

						while ((bytesRead = inputStream.read(buffer)) > 0) {
							// On cancel the partial file is deleted and the task returns without a
							// finish event.
							if (isTerminated()) {
								bookFile.delete();
								return;
							}

							outputStream.write(buffer, 0, bytesRead);
							uptoNow += bytesRead;
							long now = System.currentTimeMillis();
							// && binds tighter than ||, so the chunk that reaches the content
							// length is always eligible regardless of the time and size
							// thresholds.
							if ((now - lastShowedProgressTimestamp) > LOAD_PROGRESS_TIME_TRESHOLD_MS
									&& (uptoNow - lastShowedProgress) > fileSizeTreshold || uptoNow == totalProgressCount) {
								lastShowedProgress = uptoNow;
								lastShowedProgressTimestamp = now;
								// For ACSM downloads the byte count is not shown; progress comes
								// from stateProgressChange during fulfilment instead. Without a
								// known length (-1) there is no share to show.
								if (!isAdobeDrmFile && totalProgressCount > 0) {
									postProgress((int) (uptoNow * k), MAX_PROGRESS, itemId, fileModel);
								}
							}
						}

						OSTLogger.d(LOG_TAG, "file created!");

						// The licence file is handed to native fulfilment and deleted once that
						// call returns; returning here leaves the finish event to the DRM
						// callbacks.
						if (isAdobeDrmFile) {
							downloadAcsm(bookFile);
							bookFile.delete();
							return;
						}

						// Registers the finished file through the scan helper, tagged with the
						// book id and the sample flag.
						HashMap<String, String> tags = new HashMap<String, String>();

						tags.put("doc.bookland.book_id", itemId);
						tags.put("doc.tea.book_is_sample", Boolean.toString(isSample));
						GlobalUtils.scanFile(GlobalUtils.getApplication(), bookFile.getAbsolutePath(), tags, null);

						result.status = LoadStatus.SUCCESS;
					} catch (Exception e) {
						bookFile.delete();
						result.status = LoadStatus.ERROR;

						int descriptiveMessageId = R.string.error_network_error;
						// Low storage is recognised by the platform's ENOSPC error in the message;
						// any other failure is shown as a network error.
						if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
							descriptiveMessageId = R.string.error_insufficient_storage;
						}
						formResultModel(result, LoadStatus.ERROR, e, descriptiveMessageId);
					} finally {
						FileUtils.safeClose(inputStream);
						FileUtils.safeClose(outputStream);
						if (httpclient != null) {
							httpclient.getConnectionManager().shutdown();
						}
					}
				} else {
					// Best-effort read of the server's JSON status text; a failure leaves it null
					// and the result still reports a network error.
					String statusText = null;
					try {
						String response = NetworkManager.getStringFromResponse(connection);
						JSONParserResponseStatus parser = new JSONParserResponseStatus();
						statusText = parser.getObject(response).getStatusText();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					OSTLogger.e(LOG_TAG, "request error");
					formResultModel(result, LoadStatus.ERROR, new IOException("server error"), R.string.error_network_error);
					result.statusText = statusText;
					if (httpclient != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}
			}

			// No finish event after an interrupt; cancelLoadings has already told listeners
			// through onLoadsCancelled.
			if (!isTerminated()) {
				postLoadFinished(result, itemId, fileModel);
			}

		}

		private boolean isTerminated() {
			return Thread.currentThread().isInterrupted();
		}

		/**
		 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
		 * trailing separator keeps /books from matching /books2/x.epub. An IOException counts as
		 * outside, so the default name is kept.
		 */
		private boolean isInsideFolder(File folder, File file) {
			try {
				String base = folder.getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		private static final String ACSM_MIME_TYPE = "application/vnd.adobe.adept+xml";
		private static final String ACSM_EXT = ".acsm";

		/**
		 * Passes the saved licence file's URI to the native library, which reports back through
		 * this task's callback methods.
		 */
		private boolean downloadAcsm(File acsmFile) {
			AdobeDrmJni jni = new AdobeDrmJni(this);
			return jni.fulfilmentAdobeDRM(Uri.fromFile(acsmFile));
		}

		/**
		 * Turns a DRM error into a finished ERROR result. The first space-separated token is
		 * lowercased and looked up as a string resource; if absent and it starts with e_ or w_,
		 * the prefix is stripped and looked up again. E.g. E_FOO details tries e_foo, then foo;
		 * with no match the raw message is shown.
		 */
		@Override
		public void errorMessageAdobeDrmCallback(String errMsg) {
			final LoadResult result = new LoadResult();
			result.status = LoadStatus.ERROR;
			if (!TextUtils.isEmpty(errMsg)) {
				try {
					// message codes have form like
					// error_msg+space+additional details so we need only code
					String fixedErrMsg = errMsg.split(" ")[0];
					// search message with error_msg+err id if can not find else
					// with err id
					fixedErrMsg = fixedErrMsg.toLowerCase(Locale.ENGLISH);
					int id = context.getResources().getIdentifier(fixedErrMsg, STRING, context.getPackageName());
					if (id == 0) {
						if (fixedErrMsg.startsWith("e_") || fixedErrMsg.startsWith("w_")) {
							fixedErrMsg = fixedErrMsg.substring(2);
							id = context.getResources().getIdentifier(fixedErrMsg, STRING, context.getPackageName());
						}
					}
					if (id > 0) {
						result.statusText = context.getString(id);
					} else {
						result.statusText = errMsg;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			postLoadFinished(result, itemId, fileModel);
		}

		/**
		 * Maps the native fraction onto the 0..1000 scale, so 0.25 gives 250; states other than
		 * IN_PROGRESS and FINISHED post nothing.
		 */
		@Override
		public void stateProgressChange(StateProgress state, float value) {

			switch (state) {
				case IN_PROGRESS:
				case FINISHED:
					postProgress((long) (MAX_PROGRESS * value), MAX_PROGRESS, itemId,
							fileModel);
					break;
				default:
					break;
			}
		}

		/**
		 * The fulfilled book's path is taken from the URL and scanned with the book id tag only,
		 * without the sample tag, then a SUCCESS result is posted.
		 */
		@Override
		public void downloadComplete(String url) {
			HashMap<String, String> tags = new HashMap<String, String>();
			tags.put("doc.bookland.book_id", itemId);
			Uri uri = Uri.parse(url);
			String path = uri.getPath();
			GlobalUtils.scanFile(GlobalUtils.getApplication(), path, tags, null);
			final LoadResult result = new LoadResult();
			result.status = LoadStatus.SUCCESS;
			postLoadFinished(result, itemId, fileModel);
		}

	}

}
