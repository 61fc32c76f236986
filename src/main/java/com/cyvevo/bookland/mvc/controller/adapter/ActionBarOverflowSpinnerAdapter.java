/*
 * Backs a spinner used as an action bar overflow menu. While closed, the spinner always shows one
 * handler view. Its drop-down shows one text row per string in the list, and the first two rows
 * are styled apart from the rest.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookland.R;

import java.util.List;

public class ActionBarOverflowSpinnerAdapter extends GenericAdapter<String> {

	Context context;
	LayoutInflater inflater;
	View icon;

	public ActionBarOverflowSpinnerAdapter(Context context, List<String> itemsList) {
		super();
		this.context = context;
		this.items = itemsList;
		inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// spinner drop down items
		TextView tv = (TextView)inflater.inflate(R.layout.actionbar_overflow_spinner_item, parent, false);
		String title = items.get(position);

		// A new row is inflated on every call and convertView is ignored. So only rows 0 and 1 get
		// the dark background and green text, and the other rows keep the layout defaults.
		if (position == 0 || position == 1) {
			tv.setBackgroundResource(R.color.actionbar_overflow_black_items);
			tv.setTextColor(context.getResources().getColor(R.color.green));
		}
		// Row 1 alone gets a drawable at its left edge.
		if (position == 1)
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pigglet, 0, 0, 0);

		tv.setText(title);
		return tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// actionbar handler item
		if (icon == null)
			icon = inflater.inflate(R.layout.actionbar_overflow_icon_spinner_handler, parent, false);

		return icon;
	}
}
