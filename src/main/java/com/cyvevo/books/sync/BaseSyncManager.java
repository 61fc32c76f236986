/*
 * Defines the default sync backend and the abort bookkeeping that all backends share. Local
 * listing works against a fixed folder on external storage, while each server operation throws
 * until a subclass overrides it. A sync run calls prepareSync with its Handler, which becomes the
 * shared abortHandler. Transfers then call postAbort on start and on progress to re-arm a delayed
 * MSG_ABORT, and assertAbort to cancel that message and throw if the static aborted flag is set.
 * finishSync clears the handler and the flag, so prepareSync must come first, and each static call
 * uses whatever handler was last registered.
 */
package com.cyvevo.books.sync;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;
import java.util.TreeSet;

class BaseSyncManager {
    private static final File LOCAL_SYNC_FOLDER = new File(
            Environment.getExternalStorageDirectory(), "Elefant/sync");
    protected static final String EXT = ".ersync";

    protected final static FilenameFilter DEFAULT_FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return acceptFilename(filename);
        }
    };

    /**
     * Matches by lowercase suffix, so "a.ERSYNC" is accepted, while "a.ersync.tmp" and a null name
     * are rejected.
     */
    protected static boolean acceptFilename(String filename) {
        if (filename == null || !filename.toLowerCase().endsWith(EXT))
            return false;
        return true;
    }

    private static final int MSG_ABORT = 0;
    /**
     * 2 * 60 * 1000 = 120000 ms, so two minutes without a postAbort call lets MSG_ABORT reach the
     * registered handler.
     */
    private static final long ABORT_DELAY = 2 * 60 * 1000;

    private static Handler abortHandler;

    protected void init(boolean sync_enable) {
    }

    public void startAuthentication(Context ctx) {
    }

    public boolean authenticationSuccessful(Context ctx) {
        return false;
    }

    public boolean isLinked() {
        return false;
    }

    public void logOut(Context ctx) {
    }

    public File getLocalSyncFolder() {
        return LOCAL_SYNC_FOLDER;
    }

    public String getServerSyncFolder() {
        return null;
    }

    /**
     * Returns a sorted set of matching names. File.list returns null when the folder is missing or
     * unreadable, and that case yields an empty set rather than an error.
     */
    public Set<String> getLocalFilenames(File localFolder) {
        Set<String> result = new TreeSet<String>();
        String[] list = localFolder.list(DEFAULT_FILENAME_FILTER);
        if (list != null)
            for (String filename : list) {
                result.add(filename);
            }
        return result;
    }

    public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
        throw new Exception("Not implemented");
    }

    public void downloadFile(String serverPath, File localFile) throws Exception {
        throw new Exception("Not implemented");
    }

    public void uploadFile(File localFile, String servicePath) throws Exception {
        throw new Exception("Not implemented");
    }

    public void removeFile(String servicePath) throws Exception {
        throw new Exception("Not implemented");
    }

    public void createFolder(String serviceFolder) throws Exception {
        throw new Exception("Not implemented");
    }

    public boolean createFolders(String serviceFolder) throws Exception {
        throw new Exception("Not implemented");
    }

    void abort(Handler caller) {
    }

    /**
     * Drops any MSG_ABORT still queued on this handler from an earlier run, then registers the
     * handler and clears the flag.
     */
    static void prepareSync(Handler caller) throws Exception {
        caller.removeMessages(MSG_ABORT);
        abortHandler = caller;
        setAbort(false);
    }

    static void finishSync(Handler caller) {
        abortHandler.removeMessages(MSG_ABORT);
        abortHandler = null;
        setAbort(false);
    }

    /**
     * Static, so an abort requested through any manager instance is seen by the transfer in
     * progress.
     */
    static private boolean sIsAborted;

    static void setAbort(boolean isAbort) {
        sIsAborted = isAbort;
    }

    static boolean isAborted() {
        return sIsAborted;
    }

    static void postAbort() {
        abortHandler.removeMessages(MSG_ABORT);
        abortHandler.sendEmptyMessageDelayed(MSG_ABORT, ABORT_DELAY);
    }

    /**
     * Cancels the pending timeout first, so no MSG_ABORT fires after a finished step, even when
     * this method then throws.
     */
    static void assertAbort() throws RuntimeException {
        abortHandler.removeMessages(MSG_ABORT);
        if (isAborted()) {
            throw new RuntimeException("Sync was aborted");
        }
    }
}
