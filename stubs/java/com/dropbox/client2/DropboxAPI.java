// Stand-in for the Dropbox Core SDK v1 DropboxAPI (com.dropbox.client2): the account's files live in a local folder, -Ddropbox.stub.dir or <app files>/dropbox.
package com.dropbox.client2;

import com.cyvevo.books.GlobalUtils;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Dropbox path such as "/sync/default/a.ersync" names the same path under the account folder.
 * Every call needs a linked session.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private static final int BUFFER_SIZE = 4096;

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    private File file(String path) throws DropboxException {
        // An unlinked session gives a plain DropboxException here, where the SDK throws its
        // DropboxUnlinkedException subclass.
        if (!session.isLinked())
            throw new DropboxException("Session is not linked");
        String dir = System.getProperty("dropbox.stub.dir");
        File root = dir != null ? new File(dir) : new File(GlobalUtils.getApplication().getFilesDir(), "dropbox");
        root.mkdirs();
        return new File(root, path);
    }

    private File existing(String path) throws DropboxException {
        File f = file(path);
        if (!f.exists())
            throw new DropboxException("404 Not Found: " + path);
        return f;
    }

    /**
     * Only path and isDir are filled in, unlike the SDK's Entry, which also carries the size, rev
     * and modification time the server reports.
     */
    private static Entry entry(File f, String path) {
        Entry e = new Entry();
        e.path = path;
        e.isDir = f.isDirectory();
        return e;
    }

    /**
     * A folder lists its children when list is set; fileLimit, hash and rev are not used here.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File f = existing(path);
        Entry e = entry(f, path);
        if (list && e.isDir) {
            e.contents = new ArrayList<Entry>();
            for (File child : f.listFiles())
                e.contents.add(entry(child, new File(path, child.getName()).getPath()));
        }
        return e;
    }

    public Entry createFolder(String path) throws DropboxException {
        File f = file(path);
        if (f.exists())
            throw new DropboxException("403 Forbidden: already exists: " + path);
        if (!f.mkdirs())
            throw new DropboxException("Cannot create folder " + path);
        return entry(f, path);
    }

    /**
     * rev is ignored and the current file is always read, where the SDK fetches the named
     * revision.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File f = existing(path);
        try {
            return new DropboxInputStream(new FileInputStream(f), entry(f, path), f.length());
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * The file is written when upload() runs; a file of that name is replaced.
     */
    public UploadRequest putFileRequest(String path, InputStream is, long length, String parentRev, ProgressListener listener) throws DropboxException {
        // parentRev is ignored, whereas the SDK renames the upload instead of replacing the file
        // when it conflicts with a newer version.
        return new UploadRequest(file(path), path, is, length, listener);
    }

    public void delete(String path) throws DropboxException {
        deleteTree(existing(path));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        f.delete();
    }

    public static class Entry {
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        public List<Entry> contents;

        public String fileName() {
            return new File(path).getName();
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        private final Entry info;
        private final long length;

        DropboxInputStream(InputStream in, Entry info, long length) {
            super(in);
            this.info = info;
            this.length = length;
        }

        /**
         * Fails with DropboxException when the stream is closed under it.
         */
        public void copyStreamToOutput(OutputStream os, ProgressListener listener) throws DropboxException {
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            int n;
            try {
                while ((n = read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                    done += n;
                    if (listener != null)
                        listener.onProgress(done, length);
                }
            } catch (IOException e) {
                throw new DropboxException(e);
            }
        }

        public Entry getFileInfo() {
            return info;
        }
    }

    /**
     * Writes into a temporary file beside the target and renames it at the end; abort() makes
     * upload() stop and fail, leaving no file.
     */
    public static class UploadRequest {
        private final File target;
        private final String path;
        private final InputStream source;
        private final long length;
        private final ProgressListener listener;
        private volatile boolean aborted;

        UploadRequest(File target, String path, InputStream source, long length, ProgressListener listener) {
            this.target = target;
            this.path = path;
            this.source = source;
            this.length = length;
            this.listener = listener;
        }

        public Entry upload() throws DropboxException {
            target.getParentFile().mkdirs();
            File part = new File(target.getParentFile(), "." + target.getName() + ".part");
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            int n;
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    while (!aborted && (n = source.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (listener != null)
                            listener.onProgress(done, length);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                part.delete();
                throw new DropboxException(e);
            }
            if (aborted || !part.renameTo(target)) {
                part.delete();
                throw new DropboxException("Upload of " + path + " did not complete");
            }
            return entry(target, path);
        }

        public void abort() {
            aborted = true;
        }
    }
}
