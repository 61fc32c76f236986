/*
 * Downloads a book over HTTP on the IntentService worker thread and reports back through a
 * PendingIntent carried in the request. onStartCommand checks every incoming intent. A stop
 * request becomes a cancel flag instead of a queued job, and start requests go to the worker
 * queue, where onHandleIntent streams the body into the public Downloads directory. Two volatile
 * flags are shared between those threads: mInDownloadingState tells a stop request whether a
 * download is running, and mDownloadingCanceled is polled between chunks. Progress, error, cancel
 * and completion travel as actions on one reused response intent. A file saved under a temporary
 * name gets an extension from the mimetype at the end.
 */
package com.cyvevo.bookutils.activities;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.cyvevo.bookutils.activities.utils.BookType;
import com.cyvevo.bookutils.activities.utils.StreamUtil;
import com.cyvevo.bookutils.activities.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Locale;

public class ElefantDownloadService extends IntentService {

	static final String ACTION_START_DOWNLOADING = "ro.elefant.intent.action.START_DOWNLOADING";
	static final String ACTION_STOP_DOWNLOADING = "ro.elefant.intent.action.STOP_DOWNLOADING";
	static final String ACTION_DOWNLOAD_CHANGED = "ro.elefant.intent.action.DOWNLOAD_CHANGED";
	static final String ACTION_DOWNLOAD_ERROR = "ro.elefant.intent.action.DOWNLOAD_ERROR";
	static final String ACTION_DOWNLOADING_COMPLETE = "ro.elefant.intent.action.DOWNLOADING_COMPLETE";
	static final String ACTION_DOWNLOADING_CANCLED = "ro.elefant.intent.action.DOWNLOADING_CANCLED";

	private static final String TAG = "ElefantWebLibraryActivity";
	private volatile boolean mDownloadingCanceled = false;
	private volatile boolean mInDownloadingState = false;

	public ElefantDownloadService() {
		super("elefant download service");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Downloads the book described by the input intent and reports progress
	 * and result through the response {@link PendingIntent}.
	 * 
	 * input {@link Intent} must have:
	 * 
	 * 1) key=url, value=url of book for download this book
	 * 
	 * 2) key=mimetype, value=mimetype of book to download
	 * 
	 * 3) key=respose_intent, value={@link PendingIntent}, if all will be good,
	 * contain progress and file path, else errcode, errmessage and full url
	 * 
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The flags are reset for each job, so a stop that was handled before this job began does
		// not cancel it.
		mDownloadingCanceled = false;
		mInDownloadingState = true;
		String url = intent.getStringExtra("url");
		String mimetype = intent.getStringExtra("mimetype");
		String toFilePath = null;
		InputStream is = null;
		OutputStream output = null;
		int errCode = 0;
		String errMessage = null;
		String contentType = null;
		Intent responseIntent = new Intent();
		PendingIntent pi = intent
				.getParcelableExtra("respose_intent");
		try {
			HttpURLConnection connection = StreamUtil.createConnection(url);
			connection.setDoInput(true);
			connection.connect();
			// This is -1 when the server sends no length. It is passed on as is in every progress
			// update.
			int total = connection.getContentLength();
			int responceCode = connection.getResponseCode();
			connection.getResponseMessage();
			contentType = connection.getContentType();
			// Any other status goes to the else branch, which throws. The catch block then reports
			// the error with errCode and errMessage filled in.
			if (responceCode == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				File dir = new File(Environment.getExternalStorageDirectory(),
						Environment.DIRECTORY_DOWNLOADS);
				toFilePath = getUniqueFilePathForDownload(connection,
						dir.getAbsolutePath(), mimetype);
				// The path is put on the response before streaming, so every progress intent
				// already carries it.
				responseIntent.putExtra("file_path", toFilePath);
				InputStream input = new BufferedInputStream(is);
				output = new FileOutputStream(toFilePath);
				Log.d(TAG, "======= total=" + total);
				byte data[] = new byte[4096];
				long current = 0;
				int count;
				// Cancellation is checked after each read and before the write, so the chunk read
				// when the flag is seen is dropped. With full 4096-byte reads, a 10000-byte body
				// reports current as 4096, 8192 and then 10000.
				while ((count = input.read(data)) != -1) {
					if (mDownloadingCanceled) {
						break;
					}
					current += count;
					responseIntent.setAction(ACTION_DOWNLOAD_CHANGED);
					responseIntent.putExtra("current", current);
					responseIntent.putExtra("total", total);
					response(responseIntent, pi);
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} else {
				errCode = connection.getResponseCode();
				errMessage = connection.getResponseMessage();
				throw new IllegalStateException(
						"DownloadTask::doInBackground - errCode: " + errCode
								+ " errMessage: " + errMessage);
			}
		} catch (Exception e) {
			// errCode and errMessage are still 0 and null here unless the non-200 branch set them.
			// Any partly written file is deleted before the error is sent.
			e.printStackTrace();
			responseIntent.setAction(ACTION_DOWNLOAD_ERROR);
			responseIntent.putExtra("err_code", errCode);
			responseIntent.putExtra("err_msg", errMessage);
			responseIntent.putExtra("err_url", url);
			responseIntent.putExtra("err_content_type", contentType);
			responseIntent.putExtra("exc_msg", "" + e.getMessage());
			if (toFilePath != null) {
				new File(toFilePath).delete();
			}
			responseIntent.setAction(ACTION_DOWNLOAD_ERROR);
			response(responseIntent, pi);
			// Returning here skips the completion block below; finally still closes the streams.
			mInDownloadingState = false;
			return;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after the loop either ends normally or breaks on cancellation.
		if (!mDownloadingCanceled) {
			// end of downloading file
			// check need rename toFilePath to another name (maybe another
			// extension)
			toFilePath = renameFileIfNeeded(toFilePath, mimetype);
			responseIntent.putExtra("file_path", toFilePath);
			// send completed status
			response(responseIntent, pi);
			mInDownloadingState = false;
			responseIntent.setAction(ACTION_DOWNLOADING_COMPLETE);
			response(responseIntent, pi);
		} else {
			// 1) delete partial file
			if (toFilePath != null) {
				new File(toFilePath).delete();
			}
			// 2) send canceled downloading status
			responseIntent.setAction(ACTION_DOWNLOADING_CANCLED);
			response(responseIntent, pi);
			// 3) set downloading state to false
			mInDownloadingState = false;
		}
	}

	/**
	 * get a unique file path for the downloaded file, named after the
	 * Content-Disposition header if possible, else a temporary name
	 * 
	 * @param connection
	 * @param dir target directory
	 * @param mimeType
	 * @return
	 */
	private String getUniqueFilePathForDownload(URLConnection connection,
			String dir, String mimeType) {
		String toFilePath = null;
		// Everything after the first '=' is taken as the name. For example, attachment;
		// filename="abc.epub" yields "abc.epub" once the surrounding quotes are stripped.
		String raw = connection.getHeaderField("Content-Disposition");
		// raw = "attachment; filename=abc.jpg"
		if (raw != null && raw.indexOf("=") >= 0) {
			try {
				String fileName = raw
						.substring(raw.indexOf("=") + 1);
				if(!TextUtils.isEmpty(fileName)){
					if(fileName.startsWith("\"") || fileName.startsWith("'")){
						if(fileName.endsWith("\"") || fileName.endsWith("'")){
							fileName = fileName.substring(1, fileName.length() - 1);
						}
					}
					// Backslashes become slashes and only the last path component is kept, so a
					// name such as ..\x/book.epub reduces to book.epub.
					fileName = new File(fileName.replace('\\', '/')).getName();
				}
				if(!TextUtils.isEmpty(fileName) && !".".equals(fileName) && !"..".equals(fileName)){
					// ".fb2.zip" is kept whole as the extension, so "tale.FB2.ZIP" becomes base
					// "tale" with extension ".fb2.zip", instead of being split at the last dot.
					if(fileName.toLowerCase(Locale.ENGLISH).endsWith(".fb2.zip")){
						String fileNameWithoutExt = fileName.substring(0,fileName.length() - ".fb2.zip".length());
						String ext = ".fb2.zip";
						File file = Util.generateUniqueDownloadFile(dir, fileNameWithoutExt, ext, 0);
						toFilePath = file.getAbsolutePath();
						new File(toFilePath).getParentFile().mkdirs();
					}else if(fileName.indexOf(".") >= 0){
						// Splits at the last dot: "my.book.epub" gives base "my.book" and
						// extension ".epub". A name with no dot leaves toFilePath null and falls
						// through to the temporary name.
						int lastIndex = fileName.lastIndexOf(".");
						String fileNameWithoutExt = fileName.substring(0,lastIndex);
						String ext = fileName.substring(lastIndex);
						File file = Util.generateUniqueDownloadFile(dir, fileNameWithoutExt, ext, 0);
						toFilePath = file.getAbsolutePath();
						new File(toFilePath).getParentFile().mkdirs();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(TextUtils.isEmpty(toFilePath)){
			// Fallback when the header is missing, has no usable name or parsing threw:
			// <dir>/<current millis>.tmp. renameFileIfNeeded later swaps the .tmp for a real
			// extension.
			toFilePath = dir + "/" + System.currentTimeMillis() + ".tmp";
			new File(toFilePath).getParentFile().mkdirs();
		}
		return toFilePath;
	}

	private String renameFileIfNeeded(String filePath, String mimeType) {
		// Only the temporary names produced above are renamed. The extension is the lowercased
		// BookType constant name for the mimetype, so a constant named EPUB would give ".epub".
		if(filePath != null && filePath.endsWith(".tmp")){
			File f = new File(filePath);
			String dir = f.getParent();
			String fileName = f.getName();
			String fileNameWithoutExt = fileName.substring(0, fileName.length() - ".tmp".length());
			BookType bookType = BookType.getByMimeType(mimeType);
			String ext = "." + bookType.name().toLowerCase(Locale.ENGLISH);
			File newFile = Util.generateUniqueDownloadFile(dir, fileNameWithoutExt, ext, 0);
			new File(filePath).renameTo(newFile);
			filePath = newFile.getAbsolutePath();
		}
		return filePath;
	}

	/**
	 * Runs on the main thread for every start. checkInputIntent throws on a malformed intent, so
	 * stop requests must carry url and mimetype too.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check in intent
		checkInputIntent(intent);
		int result;
		// A stop is not passed to super and so never reaches the worker queue. It only raises the
		// flag that the running loop polls.
		if (stopDownloading(intent)) {
			mDownloadingCanceled = true;
			// With no download running, nothing would ever answer the stop, so the cancel action
			// is sent back at once through the stop intent's own PendingIntent.
			if (!mInDownloadingState) {
				// send cancel respose
				intent.setAction(ACTION_DOWNLOADING_CANCLED);
				response(intent, intent
						.getParcelableExtra("respose_intent"));
			}
			result = START_NOT_STICKY;
		} else {
			result = super.onStartCommand(intent, flags, startId);
		}
		return result;
	}

	/**
	 * send response with {@link Intent} data
	 * 
	 * @param data
	 * @param pi
	 */
	private void response(Intent data, PendingIntent pi) {
		// A cancelled PendingIntent is only logged, and the caller of response carries on with the
		// download or its reporting.
		try {
			pi.send(this, 0, data);
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "" + e);
		}
	}

	/**
	 * Check on valid structure input intent
	 * 
	 * @param intent
	 */
	private void checkInputIntent(Intent intent) {
		// Each of the three required extras is checked by key presence only, not by value.
		if (!intent.hasExtra("respose_intent")) {
			throw new MailformedIntentException(
					"input intent must contain inself another intent");
		}
		if (!intent.hasExtra("url")) {
			throw new MailformedIntentException(
					"input intent must contain inself information about url");
		}
		if (!intent.hasExtra("mimetype")) {
			throw new MailformedIntentException(
					"input intent must contain inself information about mimetype");
		}
	}

	private boolean stopDownloading(Intent intent) {
		return ACTION_STOP_DOWNLOADING.equals(intent.getAction());
	}

	/**
	 * Unchecked, so it propagates out of onStartCommand without a throws clause.
	 */
	public static class MailformedIntentException extends RuntimeException {

		public MailformedIntentException(String msg) {
			super(msg);
		}

	}

}
