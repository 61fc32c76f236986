/*
 * Lists the logged-in account's acquired items. A background task pages through the store's
 * owned-books category, newest first, and fills the item list that the adapter shows. Each row's
 * button opens the book when its file is on the device and otherwise hands it to BooksLoadService
 * to download. The list redraws when BooksLoaderModel reports a queued, started, finished or
 * cancelled load, and, while the screen is resumed, when a media scan of a file completes, so the
 * buttons follow the downloads.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.controller.adapter.OwnedBooksListAdapter;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * "My books": the account's acquired items; a row's button downloads the book or opens it.
 */
public class OwnedBooksActivity extends OptionsMenuActivity implements BooksLoaderModel.LoadsListener {

    /** The store path that lists the logged-in account's acquired items. */
    private static final String OWNED_BOOKS_PATH = "/my/books";
    /**
     * Items asked for per request; for example, 120 owned items take three calls with offsets 0,
     * 50 and 100.
     */
    private static final int PACK_SIZE = 50;

    /**
     * Shared with the adapter; only onPostExecute changes its contents, on the main thread.
     */
    private final List<ItemShort> items = new ArrayList<ItemShort>();
    private OwnedBooksListAdapter adapter;
    private BooksLoaderModel booksLoaderModel;
    private View progressV, errorV, emptyV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTitle(R.string.menu_my_books);
        setContentView(R.layout.activity_owned_books);
        progressV = findViewById(R.id.bp_progress_indicator);
        errorV = findViewById(R.id.v_error_description);
        emptyV = findViewById(R.id.tv_owned_books_empty);
        findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A reload runs a fresh task that fetches every page again from offset 0.
                new LoadOwnedBooksTask().execute();
            }
        });
        adapter = new OwnedBooksListAdapter(this, items, ImageLoaderContainer.getImageLoader(), actionClickListener);
        ((ListView) findViewById(R.id.lv_owned_books)).setAdapter(adapter);
        booksLoaderModel = ModelsFactory.getBooksLoaderModel();
        booksLoaderModel.addLoadsListener(this);
        new LoadOwnedBooksTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED);
        // The scan broadcast carries a file: URI, and a filter with a data scheme only matches
        // intents whose data has that scheme.
        filter.addDataScheme("file");
        registerReceiver(scanReceiver, filter);
        // The receiver only runs between onResume and onPause, so rows are redrawn here in case a
        // scan finished while another screen was in front.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(scanReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops load callbacks from reaching a destroyed screen.
        booksLoaderModel.removeLoadsListener(this);
        super.onDestroy();
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button's tag holds the row's position in items, which maps the click back to its
            // item.
            ItemShort item = items.get((Integer) v.getTag());
            // Both calls pass the same false flag, so the file that is checked is the file that is
            // opened.
            if (FileUtils.isItemFileExist(item, false)) {
                openBookFile(FileUtils.getItemFile(item, false));
            } else {
                // Downloads the first of the item's files, wrapped in a full Item; progress
                // reaches this screen through the LoadsListener callbacks.
                BooksLoadService.loadBookFile(OwnedBooksActivity.this, new Item(item), item.getFiles().get(0));
            }
        }
    };

    /** A scanned download turns its row's button into Open. */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private class LoadOwnedBooksTask extends AsyncTask<Void, Void, List<ItemShort>> {

        private Exception e;

        @Override
        protected void onPreExecute() {
            progressV.setVisibility(View.VISIBLE);
            errorV.setVisibility(View.GONE);
            emptyV.setVisibility(View.GONE);
        }

        @Override
        protected List<ItemShort> doInBackground(Void... params) {
            List<ItemShort> owned = new ArrayList<ItemShort>();
            try {
                // Covers are requested with the grid cover width for both dimensions.
                int coverWidth = ItemCoverUtils.getGridItemsCoversWidth(OwnedBooksActivity.this);
                int totalCount;
                do {
                    // The offset is the count collected so far, so each pass asks for the next
                    // page; with a total of 120, the loop asks at 0, 50 and 100 and stops at 120.
                    Category page = ManagersFactory.getCommunicationManager().getCategory(OWNED_BOOKS_PATH,
                            CommunicationManager.SortOption.DATE, CommunicationManager.SortDirection.DESC, PACK_SIZE,
                            owned.size(), coverWidth, coverWidth);
                    totalCount = page.getItems().getTotalCount();
                    // An empty page ends the loop even when the reported total is higher, so a
                    // total that shrinks between requests cannot make it spin forever.
                    if (page.getItems().getItems().isEmpty()) {
                        break;
                    }
                    owned.addAll(page.getItems().getItems());
                } while (owned.size() < totalCount);
            } catch (Exception e) {
                // Any failure, even after some pages arrived, is kept for onPostExecute, and the
                // partial list is then dropped.
                this.e = e;
            }
            return owned;
        }

        @Override
        protected void onPostExecute(List<ItemShort> owned) {
            progressV.setVisibility(View.GONE);
            // On failure, the error view with its reload button is shown and the earlier rows are
            // left as they were.
            if (e != null) {
                errorV.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_load_error_description)).setText(StringUtils.getErrorMessageId(e));
                return;
            }
            items.clear();
            items.addAll(owned);
            adapter.notifyDataSetChanged();
            // The empty message appears only after a successful load that returned no items.
            emptyV.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStartLoading(String itemId, FileModel fileModel) {
        // Every load event redraws all rows so that their buttons match the new download state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemQueued(String itemId, FileModel fileModel) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(BooksLoaderModel.LoadsListener.LoadResult result, String itemId, FileModel fileModel) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadsCancelled() {
        adapter.notifyDataSetChanged();
    }
}
