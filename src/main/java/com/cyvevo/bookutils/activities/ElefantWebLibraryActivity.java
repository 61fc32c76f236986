/*
 * Hosts the store's web pages in a full-screen WebView inside the sliding-menu shell and handles
 * the books they offer. Link loads and download starts first go through checkAdobeDrmUrl, which
 * hands .acsm links to AcsmUtil. Every other download from onDownloadStart is passed to
 * ElefantDownloadService along with a result created by createPendingResult. As a result, the
 * service's progress, error, cancel and completion intents come back through onActivityResult,
 * which drives the progress dialog opened at download start, closes it and opens the finished
 * file. Cookie syncing follows the activity's resume and pause.
 */
package com.cyvevo.bookutils.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ProgressHorizontalDialog;
import com.cyvevo.bookstall.simpleandroid.adrm.AcsmUtil;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.Locale;

public class ElefantWebLibraryActivity extends BaseSlidingActivity implements
		DownloadListener, BaseDialogFragment.OnBaseDialogCallback {

	private static final String TAG = "ElefantWebLibraryActivity";

	/**
	 * Request code for the pending result given to the download service. onActivityResult
	 * dispatches on the intent action only, not on this code.
	 */
	private static final int RESULT_PEDNDING = 1001;

	private static final String ELEFANT_WEB_LIBRARY_URL = "http://bookstore.example";

	private WebView mWebView;

	/**
	 * At most one of the two dialogs is created per download, chosen by whether the download size
	 * is known.
	 */
	private ProgressDialog mProgressDialog;

	private ProgressHorizontalDialog mProgressHorizontalDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_PRIMARY);
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mWebView);
		mWebView.setDownloadListener(this);
		mWebView.setWebViewClient(new WebViewClient() {
			// An empty mimetype means only the URL path decides whether the link is an .acsm.
			// Returning true for those keeps the WebView from loading them.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Elefant books download begin from web
				// library, so
				// i need check need acsm or not.
				boolean isStartAcsmActivity = checkAdobeDrmUrl(url, "");
				if (!isStartAcsmActivity) {
					view.loadUrl(url);
					return false;
				}
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient());

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		
		setActionbarBackground(new ColorDrawable(0xff4d4d4d));
		setActionbarTitle(R.string.web_elefant_store_title);
		getActionbarTitle().setTextColor(Color.WHITE);
		getActionbarToogleIcon().setImageResource(R.drawable.ic_actionbar_toogle_light);
		
		mWebView.loadUrl(ELEFANT_WEB_LIBRARY_URL);

		// Must exist before onResume and onPause call getInstance.
		CookieSyncManager.createInstance(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult data=" + data);
		String action = data.getAction();
		if (ElefantDownloadService.ACTION_DOWNLOAD_CHANGED.equals(action)) {
			if (mProgressHorizontalDialog != null) {
				long curr = data.getLongExtra("current", 0);
				// Percent is current * 100 / total: for example, 2048 of 8192 bytes gives 25. A
				// total of 0 shows 1 instead of dividing by zero. Only the horizontal dialog is
				// updated; the spinner has no progress.
				int total = data.getIntExtra("total", 100);
				mProgressHorizontalDialog.updateProgress(total != 0 ? (int) (curr
						* 100 / total) : 1);
			}
		} else if (ElefantDownloadService.ACTION_DOWNLOAD_ERROR.equals(action)) {
			dismissDialogs();
			Toast.makeText(this, getString(R.string.elefant_cant_download_book),
					Toast.LENGTH_LONG).show();
		} else if (ElefantDownloadService.ACTION_DOWNLOADING_COMPLETE
				.equals(action)) {
			dismissDialogs();
			// The service has already swapped a .tmp name for a real extension in this path.
			String filepath = data.getStringExtra("file_path");
			openBookForce(new File(filepath));

		} else if (ElefantDownloadService.ACTION_DOWNLOADING_CANCLED
				.equals(action)) {
			// A cancelled download shows the same message as a failed one.
			dismissDialogs();
			Toast.makeText(this, getString(R.string.elefant_cant_download_book),
					Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * The MIME type is derived from the file extension. A non-.acsm file is sent by class name to
	 * the app's reader, reusing an open instance. An .acsm goes out as an implicit view intent for
	 * any handler. If no activity matches, a toast is shown instead.
	 */
	public void openBookForce(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String ext = Utils.getFileExtension(file.getAbsolutePath());
		String mimeType = GlobalUtils.getMimeType(ext);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		// non-acsm files open in the built-in reader
		if (!file.getName().toLowerCase(Locale.ENGLISH).endsWith(".acsm")) {
			intent.setComponent(new ComponentName(this, "com.cyvevo.bookviewer.ReaderActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}else{
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Don't open book " + file.getAbsolutePath(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clearing the fields makes later progress results skip the dialog update.
	 */
	private void dismissDialogs() {
		if (mProgressHorizontalDialog != null) {
			mProgressHorizontalDialog.dismiss();
		}
		mProgressHorizontalDialog = null;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page history and leaves the activity only when there is none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {

		Log.d(TAG, "onDownloadStart url=" + url + " contentDisposition="
				+ contentDisposition + " mimetype=" + mimetype
				+ " contentLength=" + contentLength);

		boolean isStartAcsmActivity = checkAdobeDrmUrl(url, mimetype);
		if (!isStartAcsmActivity) {
			// for books which size > 0 show
			// ProgressHorizontalDialog,
			// else just ProgressDialog
			if (contentLength > 0) {
				mProgressHorizontalDialog = ProgressHorizontalDialog
						.newInstance(-1, getString(R.string.downloading), null,
								null, 0, 0);
				mProgressHorizontalDialog.setCancelable(false);
				mProgressHorizontalDialog.show(getSupportFragmentManager(),
						"h_progress_dlg");
			} else {
				mProgressDialog = ProgressDialog.newInstance(400, -1);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show(getSupportFragmentManager(),
						"progress_dlg");
			}

			// download book through IntentService
			// define intent
			Intent intent = new Intent(
					ElefantDownloadService.ACTION_START_DOWNLOADING);
			intent.setClass(this, ElefantDownloadService.class);

			// 1) input url
			intent.putExtra("url", url);

			// 2) input mimetype
			intent.putExtra("mimetype", mimetype);

			// 3) respose intent
			Intent responseIntent = new Intent();
			// The service's PendingIntent sends come back to onActivityResult with RESULT_PEDNDING
			// and the service's intent as data.
			intent.putExtra("respose_intent", createPendingResult(
					RESULT_PEDNDING, responseIntent, 0));
			// start service
			startService(intent);
		}
	}

	/**
	 * Returns true once it has started the Adobe DRM flow. Callers then skip their own loading or
	 * downloading.
	 */
	private boolean checkAdobeDrmUrl(String url, String mimetype) {
		Uri uri = Uri.parse(url);
		boolean isStartAcsmActivity = false;
		// Matches the mimetype or a path ending in "acsm", compared in lower case with no dot
		// required. An opaque link (mailto:, tel:) has no path.
		if ("application/vnd.adobe.adept+xml".equals(mimetype)
				|| (uri.getPath() != null && uri.getPath().toLowerCase(Locale.getDefault())
						.endsWith("acsm"))) {
			// start activity for adobe acsm
			// notification
			AcsmUtil.startAdobeDrmAcsm(this, uri);

			isStartAcsmActivity = true;
		}
		return isStartAcsmActivity;
	}

	/**
	 * Dialog results are only logged; none changes the download.
	 */
	@Override
	public void onDialogResult(int dlgId, int action, Bundle resultData) {
		Log.d(TAG, "onDialogResult action=" + action);
	}

}
