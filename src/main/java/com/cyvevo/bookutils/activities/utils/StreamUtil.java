/*
 * Opens an HttpURLConnection for a URL string; a scheme such as file: yields another connection
 * type and fails the cast.
 */
package com.cyvevo.bookutils.activities.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamUtil {

	/** An unconnected HTTP(S) connection to the URL. */
	public static HttpURLConnection createConnection(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}
}
