// Stand-in for Volley's ImageLoader (the project's patched Volley): loads images over HTTP with a small memory cache.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /** Gets the result of one load on the main thread: a bitmap, or null when it failed. */
    interface Listener {
        void onResult(String url, Bitmap bitmap);
    }

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Needs no RequestQueue or ImageCache, unlike Volley's constructor; images are fetched
     * directly with HttpURLConnection on two threads.
     */
    public ImageLoader() {
    }

    Bitmap getCached(String url) {
        return cache.get(url);
    }

    void load(final String url, final Listener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        byte[] data = out.toByteArray();
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (Exception e) {
                    // Any failure yields a null bitmap for the listener, where Volley reports
                    // errors through onErrorResponse with a VolleyError.
                    bitmap = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                if (result != null) {
                    cache.put(url, result);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(url, result);
                    }
                });
            }
        });
    }
}
