/*
 * Implements the sync backend on the Dropbox Core API. init builds an AndroidAuthSession from the
 * app key pair plus any token saved in AppSettings, and the authentication methods start OAuth 2,
 * then persist the resulting token or clear it on logout. File operations map directly to
 * DropboxAPI calls on server paths, and createFolders creates each missing ancestor from the root
 * down. Downloads and uploads store the live stream or request in fields so abort() can cancel it,
 * re-arm the base timeout on each progress callback, and check the abort flag after the transfer.
 */
package com.cyvevo.books.sync;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DropboxInputStream;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.cyvevo.books.Log;
import com.cyvevo.settings.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class DropboxManager extends BaseSyncManager {

    public static final String TAG = "sync";
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Fixed server path returned by getServerSyncFolder; createFolders can build it level by
     * level.
     */
    private static final String SERVER_SYNC_FOLDER = "/sync/default";

    /**
     * Replaced on each init, including the one inside logOut, so a session obtained earlier goes
     * stale.
     */
    private DropboxAPI<AndroidAuthSession> mApi;

    @Override
    protected void init(boolean sync_enable) {
        // Restores any stored token, so isLinked can already be true right after init without a
        // new login.
        AndroidAuthSession session = buildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    @Override
    public void startAuthentication(Context context) {
        AndroidAuthSession session = mApi.getSession();
        session.startOAuth2Authentication(context);
    }

    @Override
    public boolean authenticationSuccessful(Context context) {
        boolean result = false;
        AndroidAuthSession session = mApi.getSession();
        // Becomes true only once the OAuth flow has returned a result to this session; otherwise
        // this method returns false and leaves the stored credentials untouched.
        boolean authenticationSuccessful = session.authenticationSuccessful();
        if (authenticationSuccessful) {
            try {
                // finish authentication.
                // Required to complete auth, sets the access token on the session
                session.finishAuthentication();
                storeAuth(session);
                // Resets the auth activity's static result once the token has been stored.
                AuthActivity.result = null;
                result = true;
            } catch (IllegalStateException e) {
                Toast.makeText(context,
                        "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void logOut(Context context) {
        // Remove credentials from the session
        mApi.getSession().unlink();
        // Clear our stored keys
        AppSettings.Dropbox.putAccessKey(null);
        AppSettings.Dropbox.putAccessSecret(null);
        // Rebuilds the session. With both stored values now null, loadAuth returns early and the
        // new session is unlinked.
        init(true);
    }

    @Override
    public boolean isLinked() {
        return mApi.getSession().isLinked();
    }

    @Override
    public String getServerSyncFolder() {
        return SERVER_SYNC_FOLDER;
    }

    @Override
    public boolean createFolders(String serviceFolder) throws Exception {
        boolean result = false;
        if (serviceFolder != null) {
            // For "/sync/default" the loop collects "/", "/sync" and "/sync/default" in that
            // order, because each parent is inserted at index 0, so parents are created before
            // children.
            File curFolder = new File(serviceFolder);
            List<String> folders = new ArrayList<String>();
            while (curFolder != null) {
                folders.add(0, curFolder.getAbsolutePath());
                curFolder = curFolder.getParentFile();
            }
            for (String curServiceFolder : folders) {
                // existFolder swallows every Dropbox error, so a lookup that fails for any reason
                // leads to createFolder, and an exception from that call propagates.
                if (!existFolder(curServiceFolder)) {
                    createFolder(curServiceFolder);
                }
            }
            result = true;
        }
        return result;
    }

    private boolean existFolder(String serverFolder) {
        boolean result = false;
        try {
            // Asks for at most one entry and no children listing; any DropboxException, not only
            // not-found, is read as the folder being missing.
            mApi.metadata(serverFolder, 1, null, false, null);
            result = true;
        } catch (DropboxException e) {
            // ignore
        }
        return result;
    }

    @Override
    public void createFolder(String serviseFolder) throws Exception {
        mApi.createFolder(serviseFolder);
    }

    @Override
    public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
        TreeSet<String> set = new TreeSet<String>();
        // list=true requests the folder's children. Directories, deleted entries and names without
        // the sync extension are skipped, and a null entry or null contents gives an empty set.
        Entry entry = mApi.metadata(serverFolderPath, 0, null, true, null);
        if (entry != null && entry.contents != null) {
            for (Entry en : entry.contents) {
                String filename = en.fileName();
                if (!en.isDir && !en.isDeleted && acceptFilename(filename)) {
                    set.add(filename);
                }
            }
        }
        return set;
    }
    
    private DropboxInputStream mCurrentDropboxInputStream;

    @Override
    public void downloadFile(String servicePath, File localFile) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(localFile);
            // Arms the timeout before the blocking open, so a stalled connection still lets the
            // abort message fire after two minutes.
            postAbort();
            DropboxInputStream dis = mApi.getFileStream(servicePath, null);
            // Kept so abort() can close the stream from another thread and unblock the copy, and
            // so the finally block closes it.
            mCurrentDropboxInputStream = dis;
            // Catches an abort requested while the stream was opening, since abort() had no stream
            // to close until the field was set.
            assertAbort();
            dis.copyStreamToOutput(out, new ProgressListener() {

                @Override
                public void onProgress(long bytes, long total) {
                    postAbort();
                }
            });
            dis.getFileInfo();
            // Throws if abort() ran during the copy, and cancels the pending timeout either way.
            assertAbort();
        } finally {
            // Closed and cleared so a later abort() does not close a finished stream.
            if (mCurrentDropboxInputStream != null) {
                try {
                    mCurrentDropboxInputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            mCurrentDropboxInputStream = null;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // Removes the partial file left by an aborted download; any exception thrown in the
            // try block still propagates after this cleanup.
            if (isAborted()) {
                localFile.delete();
            }
        }
        // Reached only when no exception was thrown.
        Log.i(TAG, "downloaded: " + localFile.length() + " bytes");
    }

    
    private UploadRequest mCurrentUploadRequest;

    @Override
    public void uploadFile(File localFile, String servicePath) throws Exception {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localFile);
            postAbort();
            UploadRequest uploadRequest = mApi.putFileRequest(servicePath, fis, localFile.length(), null, new ProgressListener() {

                @Override
                public void onProgress(long bytes, long total) {
                    postAbort();
                }
            });
            // Stored after the request exists but before upload() blocks, so abort() can cancel it
            // while it runs.
            mCurrentUploadRequest = uploadRequest;
            uploadRequest.upload();
            assertAbort();
            Log.i(TAG, "uploaded: " + localFile.length() + " bytes");
        } finally {
            // Cleared so a later abort() does not cancel a finished request.
            mCurrentUploadRequest = null;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void removeFile(String servicePath) throws Exception {
        mApi.delete(servicePath);
    }


    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }

    private void loadAuth(AndroidAuthSession session) {
        String key = AppSettings.Dropbox.getAccessKey();
        String secret = AppSettings.Dropbox.getAccessSecret();
        // A missing or empty key or secret leaves the session unlinked.
        if (key == null || secret == null || key.length() == 0 || secret.length() == 0)
            return;

        // The literal key "oauth2:" marks the secret slot as holding an OAuth 2 token, matching
        // what storeAuth writes; any other key is paired with the secret as an OAuth 1 token.
        if (key.equals("oauth2:")) {
            // If the key is set to "oauth2:", then we can assume the token is
            // for OAuth 2.
            session.setOAuth2AccessToken(secret);
        } else {
            // Still support using old OAuth 1 tokens.
            session.setAccessTokenPair(new AccessTokenPair(key, secret));
        }
    }

    private void storeAuth(AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            AppSettings.Dropbox.putAccessKey("oauth2:");
            AppSettings.Dropbox.putAccessSecret(oauth2AccessToken);
        } else {
            // Store the OAuth 1 access token, if there is one.
            AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
            if (oauth1AccessToken != null) {
                AppSettings.Dropbox.putAccessKey(oauth1AccessToken.key);
                AppSettings.Dropbox.putAccessSecret(oauth1AccessToken.secret);
            }
        }
    }

    @Override
    void abort(Handler abortHandler) {
        // Closing the download stream unblocks copyStreamToOutput in the transfer thread.
        // setAbort(true) then makes the next assertAbort throw and makes downloadFile delete its
        // partial file.
        if (mCurrentUploadRequest != null)
            mCurrentUploadRequest.abort();
        if (mCurrentDropboxInputStream != null)
            try {
                mCurrentDropboxInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        setAbort(true);
    }
}
