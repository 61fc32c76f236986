/*
 * Walks the start page against the store server: the pager's three pages, opening a book from the
 * Popular list, and switching the display mode to a grid. It also checks that asking for the
 * grid's last row pulls more than 50 items, and that picking a category swaps the category list
 * for that category's books. Back is checked twice: it first closes the side menu and then returns
 * from a category's books to the category list without finishing the activity. The page helper
 * reaches each page's views through its fragment.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import static com.cyvevo.books.CoreTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.controller.adapter.BooksGridAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.BooksListAdapter;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

	/**
	 * The pager shows the categories and the two start-page lists; a row opens the book's details
	 * with the content language; a list follows the display mode and pages past 50; a category shows
	 * its books; Back closes the side menu first and then returns to the categories.
	 */
	@Test
	public void startPageShowsListsAndCategories() throws Exception {
		StoreTestSupport.start();
		StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_start_page);
		// The pager's adapter is set only once loading finishes, so the test waits for it.
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Categories Popular New", pager.getAdapter().getPageTitle(0) + " "
				+ pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));

		// Page 1 is Popular, as the titles asserted above show.
		View popular = page(pager, 1);
		final AbsListView list = (AbsListView) popular.findViewById(R.id.lv_books);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(list.getAdapter() instanceof BooksListAdapter);
		assertEquals("The Free Reader", ((ItemShort) list.getAdapter().getItem(0)).getTitle());
		// A click on row 0 opens that book's details, and the extra carries the current content
		// language.
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("eng", details.getStringExtra(BookDetailsActivity.LANGUAGE_KEY));

		// Changing the mode swaps the visible view inside the same page: the list goes GONE and
		// the grid becomes VISIBLE, with no new page built.
		ModelsFactory.getContentSettingsModel().setDisplayMode(ContentSettingsModel.DisplayMode.FRAME);
		final AbsListView grid = (AbsListView) popular.findViewById(R.id.gv_books);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertTrue(grid.getAdapter() instanceof BooksGridAdapter);
		int shown = grid.getAdapter().getCount();
		// Asking the adapter for its last shown row pulls the next page, after which the count
		// passes 50.
		grid.getAdapter().getView(shown - 1, null, grid);
		waitFor(() -> grid.getAdapter().getCount() > 50);

		pager.setCurrentItem(0);
		View categories = page(pager, 0);
		final ListView categoriesList = (ListView) categories.findViewById(R.id.lv_categories);
		// Categories load asynchronously; three are expected, with Classics last.
		waitFor(() -> categoriesList.getAdapter().getCount() == 3);
		assertEquals("Classics", categoriesList.getAdapter().getItem(2));
		// Choosing a category replaces the category list with that category's book grid in the
		// same page.
		categoriesList.performItemClick(null, 2, 2);
		final AbsListView books = (AbsListView) categories.findViewById(R.id.gv_books);
		waitFor(() -> books.getAdapter().getCount() > 0);
		assertEquals("Public Domain Volume 1", ((ItemShort) books.getAdapter().getItem(0)).getTitle());
		assertEquals(View.GONE, categoriesList.getVisibility());
		// The toggle opens the side menu, so the first Back only closes the menu and leaves the
		// category's books in place.
		activity.findViewById(R.id.sliding_actionbar_toggle).performClick();
		activity.onBackPressed();
		assertFalse(activity.findViewById(R.id.sliding_menu_list).isShown());
		assertEquals(View.GONE, categoriesList.getVisibility());
		// The second Back returns to the category list instead of leaving the activity.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, categoriesList.getVisibility());
		assertEquals(View.GONE, books.getVisibility());
		assertFalse(activity.isFinishing());
	}

	private static View page(ViewPager pager, int position) {
		// instantiateItem yields the page's fragment, whose view holds the lists; the cast relies
		// on the adapter creating support fragments.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}
}
