/*
 * Supplies the start screen's pages. Page 0 is the categories list, and each later page is a book
 * list. The page count is the number of start page book lists plus one. Titles come from a
 * parallel array indexed by page position, so the array needs at least one entry per page.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.mvc.controller.fragment.BookListFragment;
import com.cyvevo.bookland.mvc.controller.fragment.CategoriesListFragment;

public class StartPagePagerAdapter extends FragmentStatePagerAdapter {

    private StartPage startPage;
    private String[] pagerTitles;

    public StartPagePagerAdapter(FragmentManager fm, StartPage startPage, String[] pagerTitles) {
        super(fm);
        this.startPage = startPage;
        this.pagerTitles = pagerTitles;
    }

    @Override
    public Fragment getItem(int position) {
        // Pages after the first shift their position down by one, so page 3 shows the book list at
        // index 2.
        return position == 0 ? CategoriesListFragment.newInstance() : BookListFragment.newInstance(position - 1);
    }

    @Override
    public int getCount() {
        //also position for categories fragment included
        return startPage.getStartPagesBookList().size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Index 0 of the titles array belongs to the categories page.
        return pagerTitles[position];
    }

    /**
     * The data is replaced without notifying the pager, so callers must call notifyDataSetChanged
     * for the pages to change.
     */
    public void setAdapterData(StartPage startPage, String[] pagerTitles) {
        this.startPage = startPage;
        this.pagerTitles = pagerTitles;
    }

}
