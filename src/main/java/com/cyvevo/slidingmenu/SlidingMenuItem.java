/*
 * Declaration order matters. BaseSlidingActivity lists values() and maps a tapped position back by
 * index, and StartActivity opens BOOK_STORE_PRIMARY.
 */
package com.cyvevo.slidingmenu;

import android.content.Context;
import android.content.Intent;

import com.cyvevo.books.AppConst;
import com.cyvevo.bookstall.R;

/**
 * The entries of the sliding side menu, in menu order: each names its title and the activity
 * (by class name) it opens.
 */
public enum SlidingMenuItem {
	BOOK_STORE_PRIMARY(R.string.web_elefant_store_title, "com.cyvevo.bookutils.activities.ElefantWebLibraryActivity"),
	BOOK_STORE_SECONDARY(R.string.slide_item_bookland, AppConst.CLASSNAME_STORE_START_PAGE_ACTIVITY),
	ABOUT(R.string.slide_item_about, AppConst.CLASSNAME_ABOUT_ACTIVITY);

	final int titleResId;
	private final String className;

	SlidingMenuItem(int titleResId, String className) {
		this.titleResId = titleResId;
		this.className = className;
	}

	/** The intent that opens this entry's screen. */
	public Intent createIntent(Context context) {
		// The component pairs this app's package with the stored name, so a name with no matching
		// activity fails only when the intent is started.
		return new Intent().setClassName(context, className);
	}
}
