/*
 * Receives the sync broadcasts. It unwraps a wrapped intent, answers a state query at once, and
 * runs one sync at a time on a new thread for a start request. sRunning is the only guard, and
 * startSync is synchronized so two start broadcasts can't both pass the check before it is set.
 * The worker prepares the manager with the abort handler and compares file names in the local and
 * server folders. It then copies each side's missing files to the other, and always calls
 * finishSync before broadcasting the result and the idle state.
 */
package com.cyvevo.books.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvevo.books.Log;

import java.io.File;
import java.util.Set;

/**
 * Runs the sync on START_SYNC and answers CHECK_SYNC with the current state; SYNC_INTENT carries
 * either of them in Intent.EXTRA_INTENT. The run uploads the local-only files and downloads the
 * server-only ones, reporting SYNC_IS_RUNNING, SYNC_RESULT and SYNC_IS_IDLE.
 */
public class SyncReceiver extends BroadcastReceiver {

    /**
     * volatile because the worker thread clears it while onReceive reads it on the main thread.
     */
    private static volatile boolean sRunning;

    /**
     * Gets the watchdog's MSG_ABORT (its only message) on the main thread, so the abort can
     * unblock a transfer running on the worker thread.
     */
    private static final Handler sAbortHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SyncManager.getInstance().abort(this);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SyncManager.INTENT_WRAPPER.equals(intent.getAction())) {
            // The wrapped intent replaces the outer one, and a wrapper without a payload is
            // dropped.
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (intent == null)
                return;
        }
        String action = intent.getAction();
        if (SyncManager.ACTION_CHECK_SYNC.equals(action)) {
            SyncManager.sendSyncRunningBroadcast(context,
                    sRunning ? SyncManager.SYNC_IS_RUNNING : SyncManager.SYNC_IS_IDLE, null);
        } else if (SyncManager.ACTION_START_SYNC.equals(action)) {
            // The application context is passed because the worker thread outlives this receiver
            // call. A missing reason counts as a generic request, not a manual one.
            startSync(context.getApplicationContext(),
                    intent.getIntExtra(SyncManager.EXTRA_SYNC_INFO, SyncManager.REQUEST_GENERIC));
        }
    }

    private static synchronized void startSync(final Context context, int reason) {
        final SyncManager manager = SyncManager.getInstance();
        // Refreshes the manager before the checks below, so this also runs when sync turns out to
        // be off.
        manager.updateCurrentManager(SyncManager.isSyncEnabled());
        // The start is dropped silently when a sync is running, sync is off, or an automatic start
        // arrives while auto-sync is off. It is also dropped when there is no suitable network or
        // nothing is linked. Only REQUEST_MANUAL bypasses the auto setting.
        if (sRunning || !SyncManager.isSyncEnabled()
                || (reason != SyncManager.REQUEST_MANUAL && !SyncManager.isSyncAuto())
                || !SyncManager.hasNetwork(context, SyncManager.isWifiOnly()) || !manager.isLinked())
            return;
        sRunning = true;
        new Thread("sync") {
            @Override
            public void run() {
                String error = null;
                try {
                    SyncManager.prepareSync(sAbortHandler);
                    SyncManager.sendSyncRunningBroadcast(context, SyncManager.SYNC_IS_RUNNING, null);
                    syncFiles(manager);
                } catch (Exception e) {
                    Log.e(DropboxManager.TAG, e, "sync failed");
                    // Falls back to toString when the message is null, so a failure always sends
                    // some text in the result broadcast.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    SyncManager.finishSync(sAbortHandler);
                }
                // The result goes out before sRunning is cleared and before IDLE is sent.
                SyncManager.sendSyncResultBroadcast(context, null, error);
                sRunning = false;
                SyncManager.sendSyncRunningBroadcast(context, SyncManager.SYNC_IS_IDLE, null);
            }
        }.start();
    }

    private static void syncFiles(SyncManager manager) throws Exception {
        String serverFolder = manager.getServerSyncFolder();
        manager.createFolders(serverFolder);
        File localFolder = manager.getLocalSyncFolder();
        localFolder.mkdirs();
        Set<String> local = manager.getLocalFilenames(localFolder);
        Set<String> server = manager.getServerFilenames(serverFolder);
        // Files are compared by name only. A file present on both sides is never transferred, even
        // if its content differs, and nothing is deleted on either side.
        for (String name : local)
            if (!server.contains(name))
                manager.uploadFile(new File(localFolder, name), serverFolder + "/" + name);
        for (String name : server)
            if (!local.contains(name))
                manager.downloadFile(serverFolder + "/" + name, new File(localFolder, name));
    }
}
