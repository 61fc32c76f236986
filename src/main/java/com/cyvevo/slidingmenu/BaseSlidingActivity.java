/*
 * Builds the shared chrome of the top screens in onCreate. It sets up a custom ActionBarSherlock
 * bar whose toggle and icon open or close a menu view. It also adds that menu over the content,
 * with one row per SlidingMenuItem. A row click closes the menu and starts the entry's activity
 * unless that entry is the current screen. Back closes an open menu before doing anything else.
 */
package com.cyvevo.slidingmenu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookstall.R;

/**
 * Base of the app's top screens: a custom action bar (menu toggle, app icon, title) and a side
 * menu that slides in over the window and lists the {@link SlidingMenuItem} entries. Subclasses
 * call {@link #setSlidingMenuItem} before super.onCreate to say which entry they are.
 */
public class BaseSlidingActivity extends SherlockFragmentActivity {

	protected SlidingMenuItem slidingMenuItem;

	private TextView mActionbarTitle;
	private ImageView mActionbarToogleIcon;
	private ImageView mActionbarIcon;
	private View mMenu;

	public void setSlidingMenuItem(SlidingMenuItem item) {
		slidingMenuItem = item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.sliding_menu_actionbar);
		// DISPLAY_SHOW_CUSTOM on its own replaces every other display flag, so only the custom
		// layout shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View bar = actionBar.getCustomView();
		mActionbarTitle = (TextView) bar.findViewById(R.id.sliding_actionbar_title);
		mActionbarToogleIcon = (ImageView) bar.findViewById(R.id.sliding_actionbar_toggle);
		mActionbarIcon = (ImageView) bar.findViewById(R.id.sliding_actionbar_icon);
		// One listener serves the toggle, the app icon and the menu's root, so a tap on the menu
		// outside its list also closes it.
		View.OnClickListener toggle = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(mMenu.getVisibility() != View.VISIBLE);
			}
		};
		mActionbarToogleIcon.setOnClickListener(toggle);
		mActionbarIcon.setOnClickListener(toggle);

		// The menu lives in the window's decor, so the subclass's setContentView leaves it alone.
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		// Inflating against decor with attach false gives the menu decor's layout params; the next
		// line attaches it.
		mMenu = getLayoutInflater().inflate(R.layout.sliding_menu, decor, false);
		decor.addView(mMenu);
		mMenu.setOnClickListener(toggle);
		// The titles follow values() order, which is what lets onItemClick map a position back
		// with values()[position].
		SlidingMenuItem[] items = SlidingMenuItem.values();
		String[] titles = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			titles[i] = getString(items[i].titleResId);
		}
		ListView list = (ListView) mMenu.findViewById(R.id.sliding_menu_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showMenu(false);
				SlidingMenuItem item = SlidingMenuItem.values()[position];
				// Choosing the current screen only closes the menu. Any other entry starts on top
				// of this activity, which stays in the back stack.
				if (item != slidingMenuItem) {
					startActivity(item.createIntent(BaseSlidingActivity.this));
				}
			}
		});
		// Reads the field set by setSlidingMenuItem, which is null unless the subclass has already
		// set it.
		setActionbarTitle(slidingMenuItem.titleResId);
	}

	private void showMenu(boolean show) {
		// Only showing is animated, sliding the list in from the left; hiding is immediate.
		mMenu.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			mMenu.findViewById(R.id.sliding_menu_list).startAnimation(
					AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		}
	}

	@Override
	public void onBackPressed() {
		if (mMenu.getVisibility() == View.VISIBLE) {
			showMenu(false);
		} else {
			super.onBackPressed();
		}
	}

	public void setActionbarTitle(int resId) {
		mActionbarTitle.setText(resId);
	}

	public TextView getActionbarTitle() {
		return mActionbarTitle;
	}

	public ImageView getActionbarToogleIcon() {
		return mActionbarToogleIcon;
	}

	public void setActionbarIcon(int resId) {
		mActionbarIcon.setImageResource(resId);
	}

	public void setActionbarBackground(Drawable background) {
		getSupportActionBar().setBackgroundDrawable(background);
	}
}
