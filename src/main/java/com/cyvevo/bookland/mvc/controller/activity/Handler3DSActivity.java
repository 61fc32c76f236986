/*
 * Opens an authorization page in a WebView and reports the outcome to the caller through the
 * activity result. A caller starts it with startForResult, which puts the page Uri in the Intent,
 * and onCreate loads that Uri with JavaScript and zoom enabled. When the page navigates to any URL
 * whose scheme is bookland, the activity sets RESULT_OK and finishes. Pressing back sets
 * RESULT_CANCELED instead.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvevo.bookland.R;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

public class Handler3DSActivity extends BaseSlidingActivity {
    private static final String URI_KEY = "Handler3DSActivity.uri";
    private WebView webView;
    private Uri uri;
    
    /**
     * The two overloads differ in which component receives onActivityResult: the calling activity
     * or the fragment.
     */
    public static void startForResult(Activity context, int requestCode, Uri authUri) { 
        Intent intent = new Intent(context, Handler3DSActivity.class);
        intent.putExtra(URI_KEY, authUri);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Fragment fragment, int requestCode, Uri authUri) { 
        Intent intent = new Intent(fragment.getActivity(), Handler3DSActivity.class);
        intent.putExtra(URI_KEY, authUri);
        fragment.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A default sliding menu item is set before super.onCreate if none has been set yet.
        if (slidingMenuItem == null) {
            setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_SECONDARY);
        }
        super.onCreate(savedInstanceState);

        getActionbarTitle().setTextColor(getResources().getColor(R.color.text_white_regular));
        getActionbarTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_actionbar_title));
        setActionbarIcon(R.drawable.actionbar_app_icon);
        getSupportActionBar().setIcon(R.drawable.actionbar_app_icon);
        setActionbarTitle(R.string.bookland_label);

        setContentView(R.layout.activity_handler_3ds);

        // The Uri must be present in the extras, and startForResult puts it there.
        uri = getIntent().getExtras().getParcelable(URI_KEY);
        
        webView = (WebView) findViewById(R.id.web_form);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from Honeycomb on. There it hides the on-screen zoom
        // buttons, while pinch zoom from the built-in controls stays enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        webView.loadUrl(uri.toString());
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so leaving with back
        // reports a cancellation.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
    
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overrideUrl = false;
            // Returning true stops the WebView from loading the bookland URL itself. Every other
            // URL returns false and loads in the WebView as usual.
            if ((Uri.parse(url)).getScheme().equals("bookland")) {
                setResult(RESULT_OK);
                finish();
                overrideUrl = true;
            }
            return overrideUrl;
        }
    }
}
