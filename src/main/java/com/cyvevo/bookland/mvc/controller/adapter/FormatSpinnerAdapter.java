/*
 * Presents an item's files as a spinner of formats. While closed, the spinner shows a prompt built
 * from the selected format's short name. The prompt asks the user either to buy in that format or
 * to choose a format. Each drop-down row shows a format name with an icon that says whether the
 * item's local file has that format. setItem swaps both the item and its file list but does not
 * notify the spinner itself.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.util.FileUtils;

import java.io.File;
import java.util.Locale;

public class FormatSpinnerAdapter extends GenericAdapter<FileModel> {

	private ItemShort item;
	private LayoutInflater inflater;
	private Context context;

	public FormatSpinnerAdapter(Context context, ItemShort item) {
		super();
		this.context = context;
		this.item = item;
		// Positions index straight into the item's own file list.
		this.items = item.getFiles();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItem(ItemShort item) {
		this.item = item;
		items = item.getFiles();
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is not reused.
		TextView tv = (TextView)inflater.inflate(R.layout.spinner_item_simple_padded_left, parent, false);
		String formatName = items.get(position).getFileFormat().getShortName().toUpperCase();

		int stringId;
		// The buy prompt needs all four conditions: a price exists, the amount is nonzero, the
		// item is not acquired and no local file exists. For example, an amount of 0 or an
		// existing local file gives the choose prompt. The format name fills the string's
		// placeholder.
		if (item.getPrice() != null && item.getPrice().getAmount() != 0 && !item.isAquired() && !FileUtils.isItemFileExist(item, false))
			stringId = R.string.by_in_format;
		else
			stringId = R.string.choose_format;

		tv.setText(context.getResources().getString(stringId, formatName));
		return tv;
	}

	private class ViewHolder {
		private TextView tv;
		private ImageView iv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row is inflated only when there is no recycled view, and its views are kept in a
		// tag holder for later binds.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_spinner_formats, parent, false);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_spinner_format_rows_format);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_spinner_format_rows_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileModel fileModel = items.get(position);

		holder.tv.setText(fileModel.getFileFormat().getShortName().toUpperCase());

		// A check icon shows when the item's local file is in this row's format (by its extension);
		// otherwise a download icon shows.
		File itemFile = FileUtils.getItemFile(item, false);
		// Both sides are lowercased with Locale.US, so "book.EPUB" matches the short name "epub".
		// A null local file always gives the download icon.
		boolean isFormatLoaded = itemFile != null && itemFile.getName().toLowerCase(Locale.US)
				.endsWith("." + fileModel.getFileFormat().getShortName().toLowerCase(Locale.US));

		holder.iv.setImageResource(isFormatLoaded ? R.drawable.check_gray : R.drawable.download_icon);

		return convertView;
	}
}
