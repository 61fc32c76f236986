/*
 * Acts as the app-wide entry point for sync. A lazily created singleton delegates each backend
 * call to a DropboxManager while sync is enabled, or falls back to fixed results when no backend
 * exists. Static helpers read sync preferences from AppSettings, test connectivity and the
 * foreground task, and send package-scoped broadcasts that request a sync, report its state or
 * carry its results. Delayed requests go through a main-looper Handler that sends the wrapped
 * Intent when its message fires. toastError maps the known error strings carried in those
 * broadcasts to localized messages.
 */
package com.cyvevo.books.sync;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;
import com.cyvevo.settings.AppSettings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SyncManager extends BaseSyncManager {

    static final int MSG_BROADCAST_INTENT = 1;

    /**
     * Runs on the main thread whatever thread posted the message, so delayed broadcasts are sent
     * from there; messages with other codes are ignored.
     */
    static Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_BROADCAST_INTENT:
                GlobalUtils.getApplication().sendBroadcast((Intent) msg.obj);
                break;
            }
        }
    };

    // Reasons passed in EXTRA_SYNC_INFO when starting a sync
    public static final int REQUEST_GENERIC = 0;
    public static final int REQUEST_MANUAL = 1;
    public static final int REQUEST_SYNC_ON = 2;
    public static final int REQUEST_DELAYED_POLL = 3;
    public static final int REQUEST_READER_STOP = 4;
    public static final int REQUEST_READER_START = 5;
    public static final int REQUEST_BOOK_OPEN = 8;
    public static final int REQUEST_TAG_CNAGED = 9;

    // States passed in EXTRA_SYNC_INFO of ACTION_SYNC_STATE broadcasts
    public static final int SYNC_RESULT = 100;
    public static final int SYNC_IS_RUNNING = 101;
    public static final int SYNC_IS_IDLE = 102;

    public static final String EXTRA_SYNC_INFO = "com.elefant.reader2.intent.extra.INFO";
    public static final String EXTRA_SYNC_ERROR = "com.elefant.reader2.intent.extra.ERROR";
    public static final String EXTRA_BOOK_IDS = "com.elefant.reader2.intent.extra.BOOKS_IDS";

    public static final String INTENT_WRAPPER = "com.elefant.reader2.intent.action.SYNC_INTENT";

    public static final String ACTION_CHECK_SYNC = "com.elefant.reader2.intent.action.CHECK_SYNC";
    public static final String ACTION_START_SYNC = "com.elefant.reader2.intent.action.START_SYNC";
    public static final String ACTION_SYNC_STATE = "com.elefant.reader2.intent.action.SYNC_STATE";
    // Error messages passed in EXTRA_SYNC_ERROR
    public static final String SYNC_ERR_NETWORK_TIME_DIFF = "network time differ";
    public static final String SYNC_ERR_NETWORK_TIME_ERR = "network time error";
    public static final String SYNC_ERR_LOCKED_BY_SCANNER = "locked by scanner";

    private static final int ALARM_REQUEST_CODE = 2439;

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly built instance.
     */
    private static volatile SyncManager mInstance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static SyncManager getInstance() {
        if (mInstance == null) {
            synchronized (SyncManager.class) {
                if (mInstance == null) {
                    mInstance = new SyncManager();
                }
            }
        }
        return mInstance;
    }

    public static boolean isBackupEnabled() {
        return AppSettings.Dropbox.isBackupEnabled();
    }

    public static boolean isSyncEnabled() {
        return AppSettings.Dropbox.isSyncEnabled();
    }

    public static boolean isSyncAuto() {
        return AppSettings.Dropbox.isSyncAuto();
    }

    public static boolean isWifiOnly() {
        return AppSettings.Dropbox.isSyncWifiOnly();
    }

    public static boolean hasNetwork(Context ctx, boolean wifiOnly) {
        boolean result = true;
        ConnectivityManager manager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false; with wifiOnly, a connected
        // non-Wi-Fi network also gives false.
        result = ni != null && ni.isConnected();
        if (result && wifiOnly) {
            result = (ni.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return result;
    }

    /**
     * Returns true if the top running task belongs to this application.
     */
    public static boolean hasAnyActivity(Context context) {
        boolean result = true;
        {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for only the top task. Returns true when its top activity's package starts with
            // the fixed prefix, and false otherwise, including when the list is empty.
            List<RunningTaskInfo> rts = manager.getRunningTasks(1);
            for (RunningTaskInfo ti : rts) {
                String pname = ti.topActivity.getPackageName();
                if (pname.startsWith("com.elefant.reader2")) {
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    public static void checkSyncState(Context context) {
        Intent intent = new Intent(SyncManager.ACTION_CHECK_SYNC);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void startAutoSync(Context context, int reason) {
        Intent intent = new Intent(ACTION_START_SYNC);
        intent.putExtra(EXTRA_SYNC_INFO, reason);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Builds the same intent as the two-argument form but sends it after delay milliseconds
     * through the main-thread handler; for example, a delay of 5000 broadcasts about five seconds
     * later. Pending messages are not deduplicated, so each call sends once.
     */
    public static void startAutoSync(Context context, int reason, long delay) {
        Intent intent = new Intent(ACTION_START_SYNC);
        intent.putExtra(EXTRA_SYNC_INFO, reason);
        intent.setPackage(context.getPackageName());
        broadcastDelayed(context, intent, delay);
    }

    public static void broadcastDelayed(Context context, Intent intent, long delay) {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_BROADCAST_INTENT,
                intent), delay);
    }

    public static void startManualSync(Context ctx) {
        Intent intent = new Intent(SyncManager.ACTION_START_SYNC);
        intent.putExtra(SyncManager.EXTRA_SYNC_INFO, SyncManager.REQUEST_MANUAL);
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    /**
     * responce goes into EXTRA_SYNC_INFO unchanged; the error extra is added only when non-null,
     * so receivers must treat it as optional.
     */
    static void sendSyncRunningBroadcast(Context context, int responce, String err_msg) {
        Intent status = new Intent(SyncManager.ACTION_SYNC_STATE);
        status.putExtra(EXTRA_SYNC_INFO, responce);
        if (err_msg != null)
            status.putExtra(EXTRA_SYNC_ERROR, err_msg);
        status.setPackage(context.getPackageName());
        context.sendBroadcast(status);
    }

    static void sendSyncResultBroadcast(Context context, long[] changedBookIDs, String err_msg) {
        Intent status = new Intent(SyncManager.ACTION_SYNC_STATE);
        status.putExtra(EXTRA_SYNC_INFO, SyncManager.SYNC_RESULT);
        if (err_msg != null)
            status.putExtra(EXTRA_SYNC_ERROR, err_msg);
        // The book IDs extra is always put, even when the array is null.
        status.putExtra(SyncManager.EXTRA_BOOK_IDS, changedBookIDs);
        status.setPackage(context.getPackageName());
        context.sendBroadcast(status);
    }

    public static void toastError(Activity ctx, String message) {
        // Nothing is shown without an activity, for a null or empty message, or when sync is off.
        if (ctx == null || message == null || message.length() == 0 || !isSyncEnabled())
            return;
        String msg;
        int toast_time = Toast.LENGTH_SHORT;
        // Only the three known error strings produce a toast, and the time-difference one stays on
        // screen longer; any other string returns silently.
        if (SyncManager.SYNC_ERR_NETWORK_TIME_DIFF.equals(message)) {
            msg = ctx.getString(R.string.sync_notify_msg_network_time_diffs);
            toast_time = Toast.LENGTH_LONG;
        } else if (SyncManager.SYNC_ERR_NETWORK_TIME_ERR.equals(message)) {
            msg = ctx.getString(R.string.sync_notify_msg_network_time_error);
        } else if (SyncManager.SYNC_ERR_LOCKED_BY_SCANNER.equals(message)) {
            msg = ctx.getString(R.string.sync_notify_msg_clash_scanner);
        } else {
            return;
        }
        Toast.makeText(ctx, ctx.getString(R.string.sync_notify_error, msg), toast_time).show();
    }

    /**
     * Private so getInstance is the only way to get an instance; the backend is chosen from the
     * current setting.
     */
    private SyncManager() {
        init(isSyncEnabled());
    }

    /**
     * Holds either a DropboxManager or null. startAuthentication delegates without a null check,
     * so it requires sync to be enabled.
     */
    private BaseSyncManager mSyncManager;

    public void updateCurrentManager(boolean isSyncEnabled) {
        // Rebuilds only when the setting disagrees with the current backend, either enabled with
        // no DropboxManager or disabled while one exists; otherwise the existing session is kept.
        if (isSyncEnabled != mSyncManager instanceof DropboxManager)
            init(isSyncEnabled);
    }

    @Override
    protected void init(boolean isSyncEnabled) {
        if (isSyncEnabled) {
            // A new DropboxManager reloads the stored token, so switching sync back on restores an
            // earlier login.
            mSyncManager = new DropboxManager();
            mSyncManager.init(isSyncEnabled);
        } else {
            mSyncManager = null;
        }
    }

    @Override
    public void startAuthentication(Context ctx) {
        mSyncManager.startAuthentication(ctx);
    }

    @Override
    public boolean authenticationSuccessful(Context ctx) {
        return mSyncManager == null ? false : mSyncManager.authenticationSuccessful(ctx);
    }

    @Override
    public boolean isLinked() {
        // With no backend this reports true, while authenticationSuccessful reports false.
        return mSyncManager == null ? true : mSyncManager.isLinked();
    }

    @Override
    public void logOut(Context ctx) {
        if (mSyncManager != null)
            mSyncManager.logOut(ctx);
    }

    @Override
    public String getServerSyncFolder() {
        return mSyncManager == null ? null : mSyncManager.getServerSyncFolder();
    }

    @Override
    public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
        // With no backend the server listing is empty, and transfers, removal and createFolder do
        // nothing, while createFolders returns true.
        return mSyncManager == null ? Collections.<String> emptySet() : mSyncManager
                .getServerFilenames(serverFolderPath);
    }

    @Override
    public void downloadFile(String serverPath, File localFile) throws Exception {
        if (mSyncManager != null)
            mSyncManager.downloadFile(serverPath, localFile);
    }

    @Override
    public void uploadFile(File localFile, String servicePath) throws Exception {
        if (mSyncManager != null)
            mSyncManager.uploadFile(localFile, servicePath);
    }

    @Override
    public void removeFile(String servicePath) throws Exception {
        if (mSyncManager != null)
            mSyncManager.removeFile(servicePath);
    }

    @Override
    public boolean createFolders(String serverFolder) throws Exception {
        return mSyncManager == null ? true : mSyncManager.createFolders(serverFolder);
    }

    @Override
    public void createFolder(String serverFolder) throws Exception {
        if (mSyncManager != null)
            mSyncManager.createFolder(serverFolder);
    }

    @Override
    void abort(Handler caller) {
        if (mSyncManager == null) {
            // With no backend only the shared flag is set; otherwise the backend cancels its
            // transfer and sets the flag itself.
            setAbort(true);
        } else {
            mSyncManager.abort(caller);
        }
    }
}
