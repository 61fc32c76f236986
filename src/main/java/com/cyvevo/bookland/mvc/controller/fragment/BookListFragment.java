/*
 * Shows one start-page book list in a list or a grid, chosen by the index argument: 0 gives
 * popular order and any other value gives date order. onCreate fetches the shared
 * StartPageBooksModel for that order. onCreateView binds the views, subscribes to the model and to
 * the content settings, then replays the model's current state so the view is filled at once.
 * Every state is copied into items, which both adapters share, so switching between list and grid
 * keeps the rows. The adapters call loadNextPackIfNotLoaded to get more rows, and a click opens
 * the details of the book at that position.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.adapter.BooksGridAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.BooksListAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.LoadableAdapter;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.StartPageBooksModel;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One start-page book list (0 = popular, 1 = newest) as a list or a grid, following the content
 * display mode; rows near the end load the next pack, a row opens the book's details.
 */
public class BookListFragment extends Fragment implements StartPageBooksModel.StartPageBooksListener,
        ContentSettingsModel.ContentSettingsListener, LoadableAdapter.AdapterListener, AdapterView.OnItemClickListener {

    /**
     * Argument key; newInstance writes the index under it and onCreate reads it back.
     */
    private static final String BOOK_LIST_INDEX_KEY = "BookListFragment.bookListIndex";

    private StartPageBooksModel model;
    /**
     * Backing list held by whichever adapter is current. showBooks refills it in place, and
     * onItemClick indexes into it by position, so it must stay the same list object.
     */
    protected final List<ItemShort> items = new ArrayList<ItemShort>();
    /**
     * Only one of the two views holds the adapter at a time; the other has a null adapter and is
     * kept GONE.
     */
    private AbsListView listV, gridV;
    private LoadableAdapter<ItemShort> adapter;
    private View progressV, errorV;
    private TextView errorTv;

    public static BookListFragment newInstance(int bookListIndex) {
        BookListFragment fragment = new BookListFragment();
        Bundle arguments = new Bundle();
        // Stored as a fragment argument so onCreate can read the index again when the system
        // recreates the fragment.
        arguments.putInt(BOOK_LIST_INDEX_KEY, bookListIndex);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Index 0 maps to POPULAR and every other index to DATE. Without arguments model stays
            // null, and onCreateView here needs it, so this class must be created through
            // newInstance.
            model = ModelsFactory.getStartPageBooksModel(getArguments().getInt(BOOK_LIST_INDEX_KEY) == 0
                    ? CommunicationManager.SortOption.POPULAR : CommunicationManager.SortOption.DATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_book_list, container, false);
        bindBookViews(v);
        // Subscribing before replaying the current state means no change made between the two
        // calls is lost.
        model.addStartPageBooksListener(this);
        onModelStateChanged(model.getModelState());
        return v;
    }

    @Override
    public void onDestroyView() {
        // model is null in a subclass created without arguments, such as CategoriesListFragment.
        // Both subscriptions made in onCreateView and bindBookViews are undone here so the shared
        // models stop calling into a dead view.
        if (model != null) {
            model.removeStartPageBooksListener(this);
        }
        ModelsFactory.getContentSettingsModel().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Also used by CategoriesListFragment, whose layout must carry the same ids. It ends by
     * applying the current display mode, which creates the adapter that showBooks and
     * setBooksVisible rely on.
     */
    protected void bindBookViews(View v) {
        listV = (AbsListView) v.findViewById(R.id.lv_books);
        gridV = (AbsListView) v.findViewById(R.id.gv_books);
        progressV = v.findViewById(R.id.bp_progress_indicator);
        errorV = v.findViewById(R.id.v_error_description);
        errorTv = (TextView) v.findViewById(R.id.tv_load_error_description);
        v.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The retry button goes through the same method as paging, so a subclass that
                // overrides it changes what is retried as well.
                loadNextPackIfNotLoaded();
            }
        });
        listV.setOnItemClickListener(this);
        gridV.setOnItemClickListener(this);
        ContentSettingsModel contentSettingsModel = ModelsFactory.getContentSettingsModel();
        contentSettingsModel.addListener(this);
        onDisplayModeChanged(contentSettingsModel.getDisplayMode());
    }

    /**
     * Shows the books, with the progress or the error in place of an empty list.
     */
    protected void showBooks(List<ItemShort> newItems, boolean loading, Exception e, boolean visible) {
        // items is refilled rather than reassigned because both adapters hold this very list.
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
        boolean empty = items.isEmpty();
        // Progress shows only while loading with nothing yet to display. Example: visible, loading
        // and 0 items gives VISIBLE; loading with 50 items already shown gives GONE.
        progressV.setVisibility(visible && loading && empty ? View.VISIBLE : View.GONE);
        // The error view shows only after loading has stopped, with no items and an exception
        // present. The text is set whenever there is an exception, even while the view stays
        // hidden.
        errorV.setVisibility(visible && !loading && empty && e != null ? View.VISIBLE : View.GONE);
        if (e != null) {
            errorTv.setText(StringUtils.getErrorMessageId(e));
        }
    }

    protected void setBooksVisible(boolean visible) {
        // The adapter's type tells which of the two views is the active one.
        boolean grid = adapter instanceof BooksGridAdapter;
        listV.setVisibility(visible && !grid ? View.VISIBLE : View.GONE);
        gridV.setVisibility(visible && grid ? View.VISIBLE : View.GONE);
        // Hiding the books also hides progress and error. Showing them again does not restore
        // those; the next showBooks call does.
        if (!visible) {
            progressV.setVisibility(View.GONE);
            errorV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onModelStateChanged(StartPageBooksModel.ModelState state) {
        // Called by the model and once from onCreateView. LOADING maps to loading = true and every
        // other state to false; the view counts as visible.
        showBooks(state.getItems(), state.getState() == StartPageBooksModel.ModelState.State.LOADING, state.getException(), true);
    }

    @Override
    public void loadNextPackIfNotLoaded() {
        model.loadNextPack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly, which holds because the adapter shows that same list.
        ItemShort item = items.get(position);
        BookDetailsActivity.start(getActivity(), item.getTitle(), item.getId(),
                ModelsFactory.getContentSettingsModel().getContentLanguage());
    }

    @Override
    public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
        // Visibility is read before the adapter is swapped. On the first call from bindBookViews
        // there is no adapter yet, so it counts as visible. Later, books a subclass has hidden
        // stay hidden across a mode change.
        boolean visible = adapter == null || listV.getVisibility() == View.VISIBLE || gridV.getVisibility() == View.VISIBLE;
        ImageLoader imageLoader = ImageLoaderContainer.getImageLoader();
        // FRAME gives the grid and every other mode gives the list. The other view's adapter is
        // cleared so the rows appear in only one place.
        if (displayMode == ContentSettingsModel.DisplayMode.FRAME) {
            adapter = new BooksGridAdapter(getActivity(), items, this, imageLoader);
            listV.setAdapter(null);
            gridV.setAdapter(adapter);
        } else {
            adapter = new BooksListAdapter(getActivity(), items, this, imageLoader);
            gridV.setAdapter(null);
            listV.setAdapter(adapter);
        }
        setBooksVisible(visible);
    }

    /**
     * Only the display mode affects this view; language and sort events are ignored.
     */
    @Override
    public void onContentLanguageChanged(String contentLanguage) {
    }

    @Override
    public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
    }
}
