/*
 * Base for the store screens, built on the sliding-menu activity. It picks the store's menu entry
 * when none was chosen, opens downloaded books in the reader activity, and owns the progress,
 * error and alert dialogs that store fragments and dialogs call on. Only one progress dialog lives
 * at a time: showing a new one dismisses the old one, and onDestroy dismisses it so it does not
 * outlive the window.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.AppConst;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.util.Utils;

import java.io.File;

/**
 * Store screens: the store's sliding-menu entry, opening downloaded books in the reader, and the
 * progress / error / alert dialogs the store fragments and dialogs ask for.
 */
public class BaseActivity extends BaseSlidingActivity {

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already has the store entry when it runs; an
        // item chosen earlier is kept.
        if (slidingMenuItem == null) {
            setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_SECONDARY);
        }
        super.onCreate(savedInstanceState);
        // The books DB binding connects asynchronously: started here, it is ready before a book's
        // details ask which of its files are on the device.
        ManagersFactory.getBookRequestDbManager();
    }

    public void showNoInternetDialog() {
        showAlertDialog(null, getString(R.string.error_no_internet));
    }

    public void openBookFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the file's extension via GlobalUtils, and the component is
        // fixed to the reader activity, so no app chooser appears.
        intent.setDataAndType(Uri.fromFile(file), GlobalUtils.getMimeType(Utils.getFileExtension(file.getAbsolutePath())));
        intent.setComponent(new ComponentName(this, AppConst.CLASSNAME_VIEWER_READER_ACTIVITY));
        // These flags bring a reader that is already running to the front instead of stacking a
        // second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void showProgressDialog(String message, boolean cancelable) {
        // Dismissing first keeps a single progress dialog, so the field always refers to the one
        // on screen.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showErrorDialog(Exception e) {
        // StringUtils maps the exception to a string resource id, so any failure is shown as a
        // localized message with an OK button.
        showAlertDialog(null, getString(StringUtils.getErrorMessageId(e)));
    }

    public void showAlertDialog(String title, String message) {
        // A null title leaves the dialog without a title, and OK only closes it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away; otherwise Android reports a leaked window.
        dismissProgressDialog();
        super.onDestroy();
    }
}
