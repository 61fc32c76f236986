// Stand-in for the Dropbox Core SDK v1 DropboxException (com.dropbox.client2.exception).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
