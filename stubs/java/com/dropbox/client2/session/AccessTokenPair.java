// Stand-in for the Dropbox Core SDK v1 AccessTokenPair (com.dropbox.client2.session): an OAuth 1 token.
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
