/*
 * Fills a grid of book cells from a list of ItemShort. It relies on LoadableAdapter to reuse views
 * and to trigger loading of the next page. createItemView inflates a cell and keeps its views in a
 * holder stored as the cell's tag. populateItemView reads that holder to bind the title, price
 * label and cover for each position. The cover loads through the supplied Volley ImageLoader, and
 * a transparent placeholder sized to the picture fills the cell until the image arrives.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.StringUtils;

import java.util.List;

public class BooksGridAdapter extends LoadableAdapter<ItemShort> {

    private Context context;
    private ImageLoader imageLoader;

    public BooksGridAdapter(Context context, List<ItemShort> items, AdapterListener adapterListener, ImageLoader imageLoader) {
        super(context, items, adapterListener);
        this.imageLoader = imageLoader;
        this.context = context;
    }

    /**
     * With no listener, LoadableAdapter never asks for the next page.
     */
    public BooksGridAdapter(Context context, List<ItemShort> items, ImageLoader imageLoader) {
        super(context, items);
        this.imageLoader = imageLoader;
        this.context = context;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
        View convertView;

        convertView = inflater.inflate(R.layout.row_grid_book, parent, false);
        ItemViewHolder holder = new ItemViewHolder();
        holder.coverVIv = (NetworkImageView) convertView.findViewById(R.id.iv_row_book_image);
        holder.titleVTv = (TextView) convertView.findViewById(R.id.tv_row_book_title);
        holder.priceVTv = (TextView) convertView.findViewById(R.id.tv_row_book_price);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    protected void populateItemView(View convertView, int position) {

        ItemViewHolder itemHolder = (ItemViewHolder) convertView.getTag();
        ItemShort item = items.get(position);
        itemHolder.titleVTv.setText(item.getTitle());
        // The item is stored on the price view so code that receives that view can get back to the
        // item.
        itemHolder.priceVTv.setTag(item);

        // The label follows this precedence: purchased, then free, then the amount with its
        // currency symbol. For example, an amount of 4.99 whose currency maps to "$" shows "4.99
        // $". A missing price sets empty text, so a recycled cell never keeps the previous book's
        // price.
        if (item.isAquired())
            itemHolder.priceVTv.setText(R.string.purchased);
        else if (item.isFree())
            itemHolder.priceVTv.setText(R.string.free);
        else {
            if (item.getPrice() != null) {
                String currencySymbol = CurrencyUtils.getCurrencySymbol(item.getPrice().getCurrency());
                itemHolder.priceVTv.setText(item.getPrice().getAmount() + " " + currencySymbol);
            } else {
                itemHolder.priceVTv.setText("");
            }
        }

        int w;
        int h;

        // With no list picture size, the placeholder is a square whose sides both use the grid
        // cover width from ItemCoverUtils.
        if (item.getListPictureSize() != null) {
            w = item.getListPictureSize().getWidth();
            h = item.getListPictureSize().getHeight();
        } else {
            w = h = ItemCoverUtils.getGridItemsCoversWidth(context);
        }

        String itemId = item.getId();
        // The per-item backgrounds are set before the early return below, so they always match the
        // current item even when the image is not reloaded.
        itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
        itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));

	    // If the recycled view already holds this item's URL, the method returns early. This
	    // avoids resetting the placeholder and restarting the load, which would make the cover
	    // flash.
	    String previousUrl = itemHolder.coverVIv.getImageUrl();
	    if (!StringUtils.isEmpty(previousUrl) && previousUrl.equals(item.getPictureUrl()))
	        return;

        // The placeholder reports w by h as its intrinsic size. It is set both as the default and
        // as the current drawable, so the cell takes its final size at once.
        Drawable defaultImageDrawable = new CustomColorDrawable(w, h, Color.TRANSPARENT);
        itemHolder.coverVIv.setDefaultImageDrawable(defaultImageDrawable);
        itemHolder.coverVIv.setImageDrawable(defaultImageDrawable);

        itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
    }

    private class ItemViewHolder {
        private NetworkImageView coverVIv;
        private TextView titleVTv;
        private TextView priceVTv;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
