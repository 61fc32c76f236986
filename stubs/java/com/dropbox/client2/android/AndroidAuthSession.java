// Stand-in for the Dropbox Core SDK v1 AndroidAuthSession (com.dropbox.client2.android): holds the OAuth 2 token or OAuth 1 pair.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

/**
 * Linked while it holds a token. Sign-in goes through AuthActivity, whose answer
 * finishAuthentication takes into the session.
 */
public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    /**
     * Opens AuthActivity without the SDK's checks of the app key and the manifest entry.
     */
    public void startOAuth2Authentication(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        Intent data = AuthActivity.result;
        return data != null && data.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN) != null
                && data.getStringExtra(AuthActivity.EXTRA_ACCESS_SECRET) != null
                && data.getStringExtra(AuthActivity.EXTRA_UID) != null;
    }

    /**
     * Takes the token AuthActivity granted; returns the account's uid.
     */
    public String finishAuthentication() throws IllegalStateException {
        if (!authenticationSuccessful())
            throw new IllegalStateException("Not authenticated for app key " + appKeyPair.key);
        Intent data = AuthActivity.result;
        // Takes ACCESS_SECRET as an OAuth 2 token whatever ACCESS_TOKEN holds, where the SDK sets
        // an AccessTokenPair when ACCESS_TOKEN is not "oauth2:".
        setOAuth2AccessToken(data.getStringExtra(AuthActivity.EXTRA_ACCESS_SECRET));
        return data.getStringExtra(AuthActivity.EXTRA_UID);
    }

    public void unlink() {
        oauth2AccessToken = null;
        accessTokenPair = null;
    }

    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }

    public void setOAuth2AccessToken(String accessToken) {
        oauth2AccessToken = accessToken;
        accessTokenPair = null;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        accessTokenPair = pair;
        oauth2AccessToken = null;
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }
}
