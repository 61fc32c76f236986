/*
 * Base for list adapters that load data in pages. getView first asks the listener for the next
 * page when the position is near the end of the list. It then reuses the recycled view or builds
 * one with createItemView, and binds it with populateItemView. Subclasses supply only those two
 * steps and can use CustomColorDrawable as a fixed-size placeholder.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class LoadableAdapter<T> extends GenericAdapter<T> {

    public static interface AdapterListener {
        /**
         * The listener is called on every getView near the end of the list, so it must tolerate
         * repeated calls.
         */
        public void loadNextPackIfNotLoaded();
    }

    private LayoutInflater inflater;
    private AdapterListener adapterListener;

    /**
     * This is how many positions before the end of the list the next-page request starts.
     */
    private static final int NEXT_PACK_LOAD_TRESH_HOLD = 10;

    public LoadableAdapter(Context context, List<T> items) {
        this(context, items, null);
    }

    public LoadableAdapter(Context context, List<T> items, AdapterListener adapterListener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.adapterListener = adapterListener;
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The check runs before binding, so scrolling alone is enough to start loading.
        loadNextPackIfNeeded(position);

        // createItemView is called only when there is no view to recycle, so subclasses must leave
        // everything populateItemView needs on the view it returns.
        if (convertView == null)
            convertView = createItemView(inflater, parent);

        populateItemView(convertView, position);

        return convertView;
    }

    private void loadNextPackIfNeeded(int position) {
        // With 50 items, positions 41 to 49 leave 9 down to 1 remaining, and each triggers the
        // listener. Position 40 leaves 10 and does not. An empty list or a null listener never
        // triggers it.
        if (adapterListener != null && items.size() != 0 && items.size() - position < NEXT_PACK_LOAD_TRESH_HOLD)
            adapterListener.loadNextPackIfNotLoaded();
    }

    protected abstract View createItemView(LayoutInflater inflater, ViewGroup parent);

    protected abstract void populateItemView(View convertView, int position);

    /**
     * A plain ColorDrawable has no intrinsic size. This one reports the given width and height, so
     * an ImageView can size itself to the placeholder.
     */
    protected static class CustomColorDrawable extends ColorDrawable {

        int width = -1;
        int height = -1;

        public CustomColorDrawable(int w, int h, int color) {
            super(color);
            width = w;
            height = h;
        }

        @Override
        public int getIntrinsicWidth() { return width; }
        @Override
        public int getIntrinsicHeight() { return height; }
    }

}
