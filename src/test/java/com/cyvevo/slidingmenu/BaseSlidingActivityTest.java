/*
 * Checks the sliding menu on AboutActivity. The menu container, found as the parent of the list,
 * starts hidden. The toggle icon shows it with one row per SlidingMenuItem. Picking the current
 * screen's own entry only hides the menu again and starts nothing. Picking another entry starts
 * that entry's activity and also hides the menu.
 */
package com.cyvevo.slidingmenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyvevo.bookstall.R;
import com.cyvevo.bookutils.activities.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSlidingActivityTest {

	@Test
	public void menuEntryOpensItsScreenAndTheCurrentOneJustClosesTheMenu() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		View menu = (View) about.getWindow().getDecorView().findViewById(R.id.sliding_menu_list).getParent();
		ListView list = (ListView) menu.findViewById(R.id.sliding_menu_list);
		assertEquals(about.getString(R.string.slide_item_about), about.getActionbarTitle().getText().toString());
		assertEquals(View.GONE, menu.getVisibility());

		about.getActionbarToogleIcon().performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(SlidingMenuItem.values().length, list.getAdapter().getCount());
		// performItemClick is given the enum ordinal as the row position, so the test relies on
		// the adapter listing rows in SlidingMenuItem order.
		list.performItemClick(null, SlidingMenuItem.ABOUT.ordinal(), 0);
		assertEquals(View.GONE, menu.getVisibility());
		assertNull(shadowOf(about).getNextStartedActivity());

		about.getActionbarToogleIcon().performClick();
		list.performItemClick(null, SlidingMenuItem.BOOK_STORE_PRIMARY.ordinal(), 0);
		// The earlier assertNull left the queue empty, so this intent can only come from the
		// BOOK_STORE_PRIMARY click.
		Intent started = shadowOf(about).getNextStartedActivity();
		assertEquals("com.cyvevo.bookutils.activities.ElefantWebLibraryActivity", started.getComponent().getClassName());
		assertEquals(View.GONE, menu.getVisibility());
	}
}
