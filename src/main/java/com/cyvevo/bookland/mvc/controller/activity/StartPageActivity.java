/*
 * Shows the store start page from the shared StartPageModel. A progress view appears while
 * loading, and an error view with a reload button appears on failure. On success, a pager shows
 * the categories list first and then one page per start-page book list. The activity listens to
 * the model from onCreate to onDestroy, and onStateChanged redraws everything from the state it is
 * given, so it is also called once directly for the state the model already holds. Back closes an
 * open category before leaving while the categories page is shown.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.mvc.controller.adapter.StartPagePagerAdapter;
import com.cyvevo.bookland.mvc.controller.fragment.CategoriesListFragment;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.StartPageModel;
import com.cyvevo.bookland.mvc.model.StartPageState;
import com.cyvevo.bookland.util.StringUtils;

/**
 * The store's start page: a pager with the categories and one page per start-page book list.
 */
public class StartPageActivity extends OptionsMenuActivity implements StartPageState.StartPageStateListener {

    private StartPageModel startPageModel;
    private ViewPager pager;
    private StartPagePagerAdapter pagerAdapter;
    private View progressV;
    private View errorV;
    private CategoriesListFragment categoriesListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        pager = (ViewPager) findViewById(R.id.vp_start_page);
        progressV = findViewById(R.id.bp_progress_indicator);
        errorV = findViewById(R.id.v_error_description);
        findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPageModel.loadStartPage();
            }
        });

        startPageModel = ModelsFactory.getStartPageModel();
        startPageModel.addListener(this);
        // The model is shared, so a start page that is already loaded is reused instead of being
        // fetched again.
        if (!startPageModel.getState().isLoadedSuccessfully()) {
            startPageModel.loadStartPage();
        }
        // Applies the current state right away instead of waiting for the next change
        // notification.
        onStateChanged(startPageModel.getState());
    }

    @Override
    protected void onDestroy() {
        startPageModel.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onStateChanged(StartPageState state) {
        StartPage startPage = state.getStartPage();
        boolean loaded = state.isLoadedSuccessfully();
        // The three cases exclude each other: not loaded with no exception means loading, not
        // loaded with an exception means failed, and loaded shows the pager.
        progressV.setVisibility(!loaded && state.getException() == null ? View.VISIBLE : View.GONE);
        errorV.setVisibility(!loaded && state.getException() != null ? View.VISIBLE : View.GONE);
        pager.setVisibility(loaded ? View.VISIBLE : View.GONE);
        if (state.getException() != null) {
            ((TextView) findViewById(R.id.tv_load_error_description)).setText(StringUtils.getErrorMessageId(state.getException()));
        }
        // For example, two book lists give three titles: categories at index 0, and lists 0 and 1
        // at indexes 1 and 2.
        if (loaded) {
            // The categories page comes first, then one page per book list.
            String[] titles = new String[startPage.getStartPagesBookList().size() + 1];
            titles[0] = getString(R.string.start_page_categories);
            for (int i = 1; i < titles.length; i++) {
                titles[i] = startPage.getStartPagesBookList().get(i - 1).getTitle();
            }
            // The adapter is built once; later loads replace its data and notify it, so the pager
            // keeps the same adapter.
            if (pagerAdapter == null) {
                pagerAdapter = new StartPagePagerAdapter(getSupportFragmentManager(), startPage, titles);
                pager.setAdapter(pagerAdapter);
            } else {
                pagerAdapter.setAdapterData(startPage, titles);
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Until this is set, Back always goes straight to the base class.
     */
    public void setCategoriesListFragment(CategoriesListFragment fragment) {
        categoriesListFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the side menu, then leaves an open category on the categories page.
        if (!findViewById(R.id.sliding_menu_list).isShown() && categoriesListFragment != null
                && pager.getCurrentItem() == 0 && categoriesListFragment.closeCategory()) {
            return;
        }
        // Reached when the side menu is showing, another page is current, or closeCategory reports
        // that nothing was closed.
        super.onBackPressed();
    }
}
