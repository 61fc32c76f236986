/*
 * Fills a list of book rows from ItemShort items, on top of LoadableAdapter's view reuse and
 * next-page loading. Each row shows the title, the first contributor as author, a price label and
 * a cover. Views are looked up once in createItemView and kept in a holder tag that
 * populateItemView reads on each bind. Cover placeholders are sized from the picture size, but
 * never shorter than the row's minimum height.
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

public class BooksListAdapter extends LoadableAdapter<ItemShort> {

    private ImageLoader imageLoader;
    private Context context;

    public BooksListAdapter(Context context, List<ItemShort> items, AdapterListener adapterListener, ImageLoader imageLoader) {
        super(context, items, adapterListener);
        this.imageLoader = imageLoader;
        this.context = context;
    }

    public BooksListAdapter(Context context, List<ItemShort> items, ImageLoader imageLoader) {
        // Passing a null listener turns off next-page loading.
        this(context, items, null, imageLoader);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
        ItemViewHolder itemHolder = new ItemViewHolder();
        View convertView = inflater.inflate(R.layout.row_list_book, parent, false);
        itemHolder.coverVIv = (NetworkImageView) convertView.findViewById(R.id.iv_row_book_image);
        itemHolder.titleVTv = (TextView) convertView.findViewById(R.id.tv_row_book_title);
        itemHolder.authorVTv = (TextView) convertView.findViewById(R.id.tv_row_book_author);
        itemHolder.priceVTv = (TextView) convertView.findViewById(R.id.tv_row_book_price);
        convertView.setTag(itemHolder);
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
        String authorname = "";
        // The author is the first contributor's name. An empty contributor list gives empty text,
        // which clears any name left over from a recycled row.
        if (item.getContributorsList().size() != 0) {
            authorname = item.getContributorsList().get(0).getName();
        }
        itemHolder.authorVTv.setText(authorname);
        // The label follows this precedence: purchased, then free, then the amount and currency
        // symbol. A missing price shows empty text.
        if (item.isAquired()) {
            itemHolder.priceVTv.setText(R.string.purchased);
        } else if (item.isFree()) {
            itemHolder.priceVTv.setText(R.string.free);
        } else {
            if (item.getPrice() != null) {
                String currencySymbol = CurrencyUtils.getCurrencySymbol(item.getPrice().getCurrency());
                itemHolder.priceVTv.setText(item.getPrice().getAmount() + " " + currencySymbol);
            } else {
                itemHolder.priceVTv.setText("");
            }
        }

        // The dimension resource is returned in pixels as a float and truncated to int here.
        int minH = (int) context.getResources().getDimension(R.dimen.row_book_min_height);
        int w;
        int h;
        // With no picture size, the width comes from the row picture width dimension and the
        // height is the minimum row height.
        if (item.getListPictureSize() == null) {
            w = (int) context.getResources().getDimension(R.dimen.row_book_picture_width);
            h = minH;
        } else {
            w = item.getListPictureSize().getWidth();
            h = item.getListPictureSize().getHeight();
        }

        // The height is clamped up to the minimum. For example, a picture size of 80×60 with minH
        // 100 gives an 80×100 placeholder, while a 80×150 picture keeps its 150.
        if (h <= minH)
            h = minH;

        String itemId = item.getId();
        itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
        itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));

        String previousUrl = itemHolder.coverVIv.getImageUrl();
        // If the recycled view already holds this item's URL, the method returns early so the
        // cover load is not restarted.
        if (!StringUtils.isEmpty(previousUrl) && previousUrl.equals(item.getPictureUrl()))
            return;

        // Unlike the grid adapter, the placeholder is only registered as the default image and is
        // not applied straight to the view.
        Drawable defaultImageDrawable = new CustomColorDrawable(w, h, Color.TRANSPARENT);
        itemHolder.coverVIv.setDefaultImageDrawable(defaultImageDrawable);
        itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
    }

    private class ItemViewHolder {
        private NetworkImageView coverVIv;
        private TextView titleVTv;
        private TextView authorVTv;
        private TextView priceVTv;
    }

}
