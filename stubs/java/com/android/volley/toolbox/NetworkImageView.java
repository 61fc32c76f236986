// Stand-in for the project's patched Volley NetworkImageView: an ImageView that shows a URL's image, with default and error backgrounds.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {

    private String url;
    private Drawable defaultImage;
    private int defaultBackgroundId;
    private int errorBackgroundId;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageDrawable(Drawable drawable) {
        defaultImage = drawable;
    }

    public void setDefaultBackroundId(int resId) {
        defaultBackgroundId = resId;
    }

    public void setErrorBackgroundResId(int resId) {
        errorBackgroundId = resId;
    }

    public String getImageUrl() {
        return url;
    }

    /**
     * Shows the default image and background until the image arrives; a failed load shows the error
     * background. An empty URL shows only the defaults.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.url = url;
        if (TextUtils.isEmpty(url)) {
            showDefault();
            return;
        }
        Bitmap cached = imageLoader.getCached(url);
        if (cached != null) {
            setBackgroundResource(0);
            setImageBitmap(cached);
            return;
        }
        showDefault();
        // Loads at once, while Volley's view waits for layout and asks for an image fitted to its
        // size; a reply for a URL that is no longer set is dropped.
        imageLoader.load(url, new ImageLoader.Listener() {
            @Override
            public void onResult(String loadedUrl, Bitmap bitmap) {
                if (!loadedUrl.equals(NetworkImageView.this.url)) {
                    return;
                }
                if (bitmap != null) {
                    setBackgroundResource(0);
                    setImageBitmap(bitmap);
                } else if (errorBackgroundId != 0) {
                    setBackgroundResource(errorBackgroundId);
                }
            }
        });
    }

    private void showDefault() {
        if (defaultBackgroundId != 0) {
            setBackgroundResource(defaultBackgroundId);
        }
        setImageDrawable(defaultImage);
    }
}
