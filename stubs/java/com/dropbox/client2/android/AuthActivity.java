// Stand-in for the Dropbox Core SDK v1 AuthActivity (com.dropbox.client2.android): the sign-in screen, which here grants a token at once.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Leaves its answer in {@link #result} for AndroidAuthSession and closes: an OAuth 2 token is
 * given as ACCESS_TOKEN "oauth2:" with the token in ACCESS_SECRET.
 */
public class AuthActivity extends Activity {
    static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    static final String EXTRA_ACCESS_SECRET = "ACCESS_SECRET";
    static final String EXTRA_UID = "UID";

    public static Intent result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent granted = new Intent();
        granted.putExtra(EXTRA_ACCESS_TOKEN, "oauth2:");
        // Random token, fixed uid "1"; the SDK's screen waits for the user to sign in.
        granted.putExtra(EXTRA_ACCESS_SECRET, UUID.randomUUID().toString());
        granted.putExtra(EXTRA_UID, "1");
        result = granted;
        finish();
    }
}
