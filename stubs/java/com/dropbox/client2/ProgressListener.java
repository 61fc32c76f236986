// Stand-in for the Dropbox Core SDK v1 ProgressListener (com.dropbox.client2), with the members the app calls.
package com.dropbox.client2;

/**
 * Told how many bytes of a transfer have moved so far.
 */
public abstract class ProgressListener {
    /**
     * Lacks the SDK's progressInterval(), so callers here report after every buffer read.
     */
    public abstract void onProgress(long bytes, long total);
}
