/*
 * Shows owned books as rows with a title, the first author, a cover and an action button. The
 * button's state comes from BooksLoaderModel's download queue and from whether the item's file
 * exists locally. Every button shares one click listener, and each button carries its row position
 * as its tag so the listener can tell which item was clicked. getView handles view reuse directly,
 * and there is no next-page loading.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ItemCoverUtils;

import java.util.List;
import java.util.Locale;

public class OwnedBooksListAdapter extends GenericAdapter<ItemShort> {

    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;
    private ImageLoader imageLoader;
    /**
     * The model is fetched from ModelsFactory when the adapter is created, and the same instance
     * is used for every bind.
     */
    private BooksLoaderModel booksLoaderModel = ModelsFactory.getBooksLoaderModel();
    private Context context;

    public OwnedBooksListAdapter(Context context, List<ItemShort> items, ImageLoader imageLoader, View.OnClickListener onClickListener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
        this.onClickListener = onClickListener;
        this.items = items;
        this.context = context;
    }

    private View createItemView(LayoutInflater inflater, ViewGroup parent, Integer itemPosition) {
        ItemViewHolder itemHolder = new ItemViewHolder();
        View convertView = inflater.inflate(R.layout.row_list_owned_book, parent, false);
        itemHolder.coverVIv = (NetworkImageView) convertView.findViewById(R.id.iv_row_book_image);
        itemHolder.titleVTv = (TextView) convertView.findViewById(R.id.tv_row_book_title);
        itemHolder.authorVTv = (TextView) convertView.findViewById(R.id.tv_row_book_author);
        itemHolder.actionBtn = (Button) convertView.findViewById(R.id.btn_row_book_action);
        // The shared listener is attached once, when the row is inflated. Recycled rows keep it.
        itemHolder.actionBtn.setOnClickListener(onClickListener);

        convertView.setTag(itemHolder);

        return convertView;
    }

    @SuppressLint("DefaultLocale")
    private void populateItemView(View convertView, int position) {

        ItemViewHolder itemHolder = (ItemViewHolder) convertView.getTag();
        ItemShort item = items.get(position);
        itemHolder.titleVTv.setText(item.getTitle());
        String authorname = "";
        // The author is the first contributor's name, or empty text when there are no
        // contributors.
        if (item.getContributorsList().size() != 0) {
            authorname = item.getContributorsList().get(0).getName();
        }
        itemHolder.authorVTv.setText(authorname);

        // When the item has no files, or a null file list, the button is hidden because there is
        // nothing to download or open.
        if (item.getFiles() == null || item.getFiles().size() == 0) {
            itemHolder.actionBtn.setVisibility(View.GONE);
        } else {
            itemHolder.actionBtn.setVisibility(View.VISIBLE);
            // The position is set again on every bind because recycled rows come back with a stale
            // position.
            itemHolder.actionBtn.setTag(position);
            // While the item is queued or downloading, the button is disabled and reads the
            // loading string followed by the format. When the model has no file for the item, the
            // format is empty and the text ends with a space.
            if (booksLoaderModel.isQueuedOrLoading(item.getId())) {

                itemHolder.actionBtn.setEnabled(false);

                String format = "";
                FileModel fileModel = booksLoaderModel.getItemFile(item.getId());

                if (fileModel != null)
                    format = fileModel.getFileFormat().getShortName().toUpperCase(Locale.US);

                itemHolder.actionBtn.setText(context.getString(R.string.loading) + " " + format);
            } else {

                // The button is explicitly re-enabled here because a recycled row may have been
                // disabled by an earlier bind.
                itemHolder.actionBtn.setEnabled(true);

                // The button reads "open" if the item's file is already on disk, and "download"
                // otherwise.
                boolean isExist = FileUtils.isItemFileExist(item, false);

                if (isExist)
                    itemHolder.actionBtn.setText(R.string.open);
                else
                    itemHolder.actionBtn.setText(R.string.download);
            }
        }

        String itemId = item.getId();
        itemHolder.coverVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
        itemHolder.coverVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));

        // Unlike the book grid and list adapters, this one has no same-URL early return and no
        // placeholder, so the cover URL is applied on every bind.
        itemHolder.coverVIv.setImageUrl(item.getPictureUrl(), imageLoader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view. Otherwise the row is rebound
        // through the holder stored in its tag.
        if (convertView == null)
            convertView = createItemView(inflater, parent, position);

        populateItemView(convertView, position);
        return convertView;
    }

    private class ItemViewHolder {
        private NetworkImageView coverVIv;
        private TextView titleVTv;
        private TextView authorVTv;
        private Button actionBtn;
    }

}
