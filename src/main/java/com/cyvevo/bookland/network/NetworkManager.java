/*
 * Holds a Context for the connectivity check and offers a static helper that reads an HTTP
 * response body into text. The two do not share any state.
 */
package com.cyvevo.bookland.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvevo.bookland.util.FileUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class NetworkManager {

	private final Context context;

	public NetworkManager(Context context) {
		this.context = context;
	}

	/**
	 * The whole body of the response as text; the body stream is closed afterwards.
	 */
	public static String getStringFromResponse(HttpResponse response) throws IOException, InterruptedException {
		HttpEntity entity = response.getEntity();
		// A response without an entity gives empty text, never null.
		if (entity == null) {
			return "";
		}
		return FileUtils.streamToString(entity.getContent());
	}

	public boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null info and so false; a network that exists but is not yet
		// connected also gives false.
		return info != null && info.isConnected();
	}
}
