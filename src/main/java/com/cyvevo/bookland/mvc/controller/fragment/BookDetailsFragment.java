/*
 * Shows the details screen for one store book: cover, title, contributors, description, a
 * collapsible info block, the available formats, a sample button and a bottom panel that offers
 * download, purchase or open, or shows file download progress instead. The item arrives from
 * BookModel through onModelStateChanged and setUIByModelState, which stores it in item and calls
 * populateUI; populateUI then hands off to populateBottomPanel, adjustFormatSpinner and
 * adjustBookActionButton. Listeners on the book, loader and purchase models are attached in
 * onCreateView and detached in onDestroyView, and they repaint the panel as loads are queued,
 * progress, finish or the item becomes owned. The selected format, expanded flag and item survive
 * recreation through the saved bundle, and a scan receiver active between onResume and onPause
 * refreshes the screen.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.BooksFromStore;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.Contributor;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.controller.adapter.FormatSpinnerAdapter;
import com.cyvevo.bookland.mvc.controller.dialogfragments.PurchaseDialog;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.BookModel;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * Acts as the BookModel listener; the model it listens to is fetched in onCreate by the item id
 * passed as an argument, so an instance must be built through one of the newInstance factories.
 */
public class BookDetailsFragment extends Fragment implements
        BookModel.BookModelListener {

    public static final String BOOK_DETAILS_FRAGMENT = "book_details_fragment";
    /**
     * Argument key under which the two-argument newInstance stores the content language.
     */
    public static final String CONTENT_LANGUAGE_KEY = "BookDetailsFragment.contentLanguage";
    /**
     * Saved-state key for formatSelectedPosition, written in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String FORMAT_SELECTED_KEY = "format_selected_key";
    public static final String IS_INFO_EXPANDED_KEY = "is_info_expanded_key";
    /**
     * Argument key for the item id, built from the simple class name, giving
     * "BookDetailsFragmentitem_short_key".
     */
    private static final String ITEM_SHORT_KEY = BookDetailsFragment.class
            .getSimpleName() + "item_short_key";
    /**
     * Per-item model obtained by id; its state decides whether the progress, error or main
     * container is shown.
     */
    private BookModel itemModel;
    private BooksLoaderModel booksLoaderModel;
    private AccountModel accountModel;

    private PurchaseModel purchaseModel;

    /**
     * Book currently shown; null until the model reports a loaded state or saved state restores
     * it, so every method that reads it runs only after one of those.
     */
    private Item item;

    private Spinner formatVSp;

    /**
     * Index into item.getFiles() for the chosen format; it starts at 0 and is read by the action
     * button, the sample download and the spinner selection.
     */
    private int formatSelectedPosition;

    private Button bookOpenBtn;
    private Button bookActionBtn;

    private NetworkManager networkManager = ManagersFactory.getNetworkManager();

    private View bottomPanelLL;

    private View mainDataContainerV;

    private NetworkImageView coverImageVIv;
    private TextView bookTitleVTv;
    private TextView bookAuthorVTv;
    private TextView bookDescriptionVTv;

    /**
     * Whether the detailed info block is open; flipped by taps on the info container and kept
     * across recreation.
     */
    private boolean isInfoLayExpanded;

    private View infoBookContainerV;

    private ImageView infoExpandArrowsVIv;

    private FrameLayout infoExpandedFL;

    /**
     * book info expanded elements
     */
    private TextView iEISBNVTv;
    private TextView iEPublisherVTv;
    private TextView iEYearVTv;
    private TextView iEPagesNumberVTv;
    private TextView iECategoriesVTv;
    private TextView iELanguagesVTv;

    private TextView formatsAvailableVTv;

    private View fileProgressLayLL;

    private ProgressBar fileLoadBP;

    private TextView loadLableVTv;

    private TextView sampleBtn;

    /**
     * elements of loading error layout
     */

    private View reloadLayV;

    private Button reloadBtn;

    private TextView exceptionMessageVTv;

    private ProgressBar progressBP;

    /**
     * Builds the fragment with only the item id in its arguments; onCreate and onCreateView both
     * read that id back.
     */
    public static BookDetailsFragment newInstance(String itemId) {
        BookDetailsFragment fragment = new BookDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ITEM_SHORT_KEY, itemId);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Same as the single-argument factory but also stores a content language under
     * CONTENT_LANGUAGE_KEY.
     */
    public static BookDetailsFragment newInstance(String itemId, String contentLanguage) {

        BookDetailsFragment fragment = new BookDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ITEM_SHORT_KEY, itemId);
        arguments.putString(CONTENT_LANGUAGE_KEY, contentLanguage);
        fragment.setArguments(arguments);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            formatSelectedPosition = savedInstanceState.getInt(FORMAT_SELECTED_KEY);
            isInfoLayExpanded = savedInstanceState.getBoolean(IS_INFO_EXPANDED_KEY);
            item = savedInstanceState.getParcelable("item_key");
        }

        accountModel = ModelsFactory.getAccountModel();
        booksLoaderModel = ModelsFactory.getBooksLoaderModel();
        purchaseModel = ModelsFactory.getPurchaseModel();
        // The id argument must be present, because it selects which item model this screen binds
        // to.
        itemModel = ModelsFactory.getItemModel(getArguments().getString(ITEM_SHORT_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Finds every view once and keeps it in a field; the listeners registered below may call
        // populateUI or populateBottomPanel, which expect these fields to be set.
        View v = inflater.inflate(R.layout.fragment_book_details, container, false);

        progressBP = (ProgressBar) v.findViewById(R.id.bp_progress_indicator);
        reloadLayV = v.findViewById(R.id.v_error_description);
        reloadBtn = (Button) v.findViewById(R.id.btn_reload);
        exceptionMessageVTv = (TextView) v.findViewById(R.id.tv_load_error_description);
        formatVSp = (Spinner) v.findViewById(R.id.sp_choose_format);
        bookOpenBtn = (Button) v.findViewById(R.id.btn_book_details_do_open);
        bookActionBtn = (Button) v.findViewById(R.id.btn_book_details_do_action);

        mainDataContainerV = v.findViewById(R.id.fl_book_details_main_container);

        coverImageVIv = (NetworkImageView) v.findViewById(R.id.iv_book_details_cover_image);
        bookTitleVTv = (TextView) v.findViewById(R.id.tv_book_details_title);
        bookAuthorVTv = (TextView) v.findViewById(R.id.tv_book_details_author);
        bookDescriptionVTv = (TextView) v.findViewById(R.id.tv_book_details_description);

        infoBookContainerV = v.findViewById(R.id.ll_info_book);
        infoExpandArrowsVIv = (ImageView) v.findViewById(R.id.iv_info_book_arrow_expand);
        infoExpandedFL = (FrameLayout) v.findViewById(R.id.fl_book_details_info_book_expanded);

        iEISBNVTv = (TextView) infoExpandedFL
                .findViewById(R.id.tv_book_details_info_expanded_isbn);
        iEPublisherVTv = (TextView) infoExpandedFL
                .findViewById(R.id.tv_book_details_info_expanded_publisher);
        iEYearVTv = (TextView) infoExpandedFL
                .findViewById(R.id.tv_book_details_info_expanded_year);
        iEPagesNumberVTv = (TextView) infoExpandedFL
                .findViewById(R.id.tv_book_details_info_expanded_pages_number);
        iECategoriesVTv = (TextView) infoExpandedFL
                .findViewById(R.id.tv_book_details_info_expanded_categories);
        iELanguagesVTv = (TextView) infoExpandedFL
                .findViewById(R.id.tv_book_details_info_expanded_languages);

        formatsAvailableVTv = (TextView) v.findViewById(R.id.tv_book_details_available_formats);

        fileProgressLayLL = v.findViewById(R.id.ll_load_progress);
        bottomPanelLL = v.findViewById(R.id.ll_bottom_panel);

        fileLoadBP = (ProgressBar) v.findViewById(R.id.pb_load_progress);
        loadLableVTv = (TextView) v.findViewById(R.id.tv_load_progress_label);

        // Registered here and removed in onDestroyView, so model callbacks only arrive while the
        // views exist.
        itemModel.addListener(this);
        // recovery item loading progress
        booksLoaderModel.addLoadsListener(loadListener);
        String itemId = getArguments().getString(ITEM_SHORT_KEY);
        // If this item's file is already downloading when the view is built, the progress listener
        // is attached now; otherwise it is attached only in onStartLoading.
        if (booksLoaderModel.isLoading(itemId)) {
            booksLoaderModel.addFileListener(fileListener, itemId);
        }
        purchaseModel.addListener(purchaseListener);

        // A fresh load is requested only when no item came back from saved state.
        if (item == null) {
            itemModel.loadItem();
        }

        reloadBtn.setOnClickListener(onClickListener);
        bookOpenBtn.setOnClickListener(onClickListener);
        bookActionBtn.setOnClickListener(onClickListener);
        infoBookContainerV.setOnClickListener(onClickListener);
        sampleBtn = (TextView) v.findViewById(R.id.btn_sample);
        sampleBtn.setOnClickListener(onClickListener);

        // Applies the model's present state at once rather than waiting for the next state change.
        setUIByModelState(itemModel.getModelState());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The scan receiver is live only while resumed; onPause removes it, keeping the register
        // and unregister calls paired.
        registerScanFileReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterScanFileReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the format index, the expanded flag and the item so onCreate can rebuild the same
        // screen without reloading.
        outState.putInt(FORMAT_SELECTED_KEY, formatSelectedPosition);
        outState.putBoolean(IS_INFO_EXPANDED_KEY, isInfoLayExpanded);
        outState.putParcelable("item_key", item);
    }

    @Override
    public void onDestroyView() {
        // Undoes each registration made in onCreateView so no callback reaches the views after
        // they are gone.
        itemModel.removeListener(this);
        booksLoaderModel.removeFileListener(fileListener);
        booksLoaderModel.removeLoadsListener(loadListener);
        purchaseModel.removeListener(purchaseListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private BroadcastReceiver mScannerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            populateUI();
        }
    };

    @Override
    public void onModelStateChanged(BookModel.ModelState state) {
        setUIByModelState(state);
    }

    private void showNoInternetDialog() {
        ((BaseActivity) getActivity()).showNoInternetDialog();
    }

    /**
     * Picks one of three layouts: LOADING shows only the progress indicator, an exception shows
     * the reload layout with a message, and otherwise the main container is shown and filled.
     * LOADING is checked first, so an exception held during loading is not shown until the state
     * leaves LOADING.
     */
    private void setUIByModelState(BookModel.ModelState state) {

        // model is in loading state
        if (state.getState() == BookModel.ModelState.State.LOADING) {
            reloadLayV.setVisibility(View.GONE);
            progressBP.setVisibility(View.VISIBLE);
            mainDataContainerV.setVisibility(View.GONE);

            // model loading exception
        } else if (state.getException() != null) {
            reloadLayV.setVisibility(View.VISIBLE);
            progressBP.setVisibility(View.GONE);
            mainDataContainerV.setVisibility(View.GONE);

            // StringUtils maps the exception to a string resource id for the message.
            exceptionMessageVTv.setText(StringUtils.getErrorMessageId(state.getException()));

            // model loading complete without error
        } else {
            reloadLayV.setVisibility(View.GONE);
            progressBP.setVisibility(View.GONE);
            mainDataContainerV.setVisibility(View.VISIBLE);

            // The model's item replaces whatever was restored, each time a loaded state is
            // reported.
            item = state.getItem();

            populateUI();

        }

    }

    /**
     * Looks up the locally stored files for the current item; callers must ensure item is not
     * null.
     */
    private BooksFromStore getBooksFromStore() {
        return ManagersFactory.getBookRequestDbManager()
                .getBooksFromStore(item.getId(), "");
    }

    /**
     * do first population of book details UI with data from {@link #itemModel
     * item model }
     */
    private void populateUI() {
        // Nothing to show until the model has delivered an item or restored state supplied one.
        if (item == null) {
            return;
        }
        String itemId = item.getId();
        // Default and error cover backgrounds are chosen from the item id, so one book keeps the
        // same placeholder each time it is shown.
        coverImageVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
        coverImageVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
        coverImageVIv.setImageUrl(item.getPictureBigUrl(),
                ImageLoaderContainer.getImageLoader());
        bookTitleVTv.setText(item.getTitle());

        // generate authors
        if (item.getContributorsList() != null && !item.getContributorsList().isEmpty()) {
            StringBuilder authors = new StringBuilder();
            for (Contributor con : item.getContributorsList()) {
                authors.append(con.getName());
                authors.append(", ");
            }

            // Joins contributor names with ", " and cuts the trailing two characters; names "A"
            // and "B" build "A, B, " and become "A, B". The empty check above ensures the builder
            // holds at least those two characters.
            bookAuthorVTv.setText(authors.toString().substring(0, authors.length() - 2));
        }

        bookDescriptionVTv.setText(item.getDescription());

        // Refreshes the info block with the new item, keeping its open or closed state.
        adjustExpandableInfoLay(item);

        // generate formats list

        if (item.getFiles() != null && !item.getFiles().isEmpty()) {
            StringBuilder formats = new StringBuilder();
            for (FileModel fm : item.getFiles()) {
                formats.append(fm.getFileFormat().getShortName());
                formats.append(", ");
            }

            // Same join as the authors; short names "epub" and "pdf" become "EPUB, PDF".
            formatsAvailableVTv.setText(formats.toString().substring(0, formats.length() - 2)
                    .toUpperCase());
        }

        // Three cases for the sample button: when a full book is stored it is hidden; with no
        // local sample it is shown only when the sample string starts with "http" and offers
        // download; with a local sample it is enabled and offers to open it.
        String sample = item.getSample();
        BooksFromStore booksFromStore = getBooksFromStore();
        File sampleFile = booksFromStore.getBookFile(true);

        if (booksFromStore.full == null) {
            if (sampleFile == null) {
                sampleBtn.setVisibility(TextUtils.isEmpty(sample) || !sample.startsWith("http")
                    ? View.GONE
                    : View.VISIBLE);
                sampleBtn.setText(R.string.download_and_read_sample);
            }
            else {
                sampleBtn.setEnabled(true);
                sampleBtn.setVisibility(View.VISIBLE);
                sampleBtn.setText(R.string.open_sample);
            }
        }
        else
            sampleBtn.setVisibility(View.GONE);

        // The bottom panel is redrawn last, after the item fields above are shown.
        populateBottomPanel();

    }

    /**
     * One listener serves all clickable views, choosing the action by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_reload:
                    // Retries the item request after a load error; the model's state changes then
                    // redraw the screen.
                    itemModel.loadItem();
                    break;

                case R.id.btn_book_details_do_open: {
                    // Opens the book only when FileUtils finds a file for the item; with none the
                    // tap does nothing.
                    File itemFile = FileUtils.getItemFile(item, false);
                    if (itemFile != null) {
                        ((BaseActivity) getActivity()).openBookFile(itemFile);
                    }
                }
                    break;

                case R.id.btn_book_details_do_action:

                    // Decision order: no connection shows a dialog; an acquired or
                    // free-for-download item starts the download of the selected format; otherwise
                    // a price with a valid currency is needed, after which a logged-in user gets a
                    // free download or the purchase dialog, and a logged-out user is sent to add
                    // an account. Without such a price the tap does nothing.
                    if (networkManager.isInternetAvailable()) {
                        FileModel fileModel = item.getFiles().get(formatSelectedPosition);
                        if (item.isAquired() || item.isFreeForDownload())
                            BooksLoadService.loadBookFile(getActivity(), item, fileModel);
                        else {
                            if (item.getPrice() != null
                                    && StringUtils.validateJSONString(item.getPrice().getCurrency()) != null)
                                if (accountModel.isLogged()) {
                                    if (item.isFree())
                                        BooksLoadService.loadBookFile(getActivity(), item,
                                                fileModel);
                                    else {
                                        // Copies the large cover URL into the picture URL so the
                                        // item passed to the dialog carries the large cover.
                                        item.setPictureUrl(item.getPictureBigUrl());
                                        PurchaseDialog.showDialog(getActivity(), item, fileModel);
                                    }
                                } else {
                                    AccountManager manager = AccountManager.get(getActivity());
                                    // Starts the add-account flow instead of buying; the purchase
                                    // needs a logged-in account.
                                    StoreAccount.addNewAccount(manager, getActivity(), null);
                                }
                        }
                    } else {
                        showNoInternetDialog();
                    }

                    break;

                case R.id.ll_info_book:
                    // Flips the flag and redraws the block, which fills the detail rows only when
                    // opening.
                    isInfoLayExpanded = !isInfoLayExpanded;
                    adjustExpandableInfoLay(item);
                    break;
                case R.id.btn_sample:
                    // The sample needs a connection even when a local sample exists, since this
                    // check runs first.
                    if (!networkManager.isInternetAvailable()) {
                        showNoInternetDialog();
                        return;
                    }

                    // Disabled to block repeat taps; onLoadFinished, onLoadsCancelled or
                    // populateUI (when a sample file exists) enable it again after a load,
                    // and opening a sample file already on the device enables it at once.
                    sampleBtn.setEnabled(false);

                    // Checks again at tap time whether a sample file is already stored.
                    File sampleFile = getBooksFromStore().getBookFile(true);

                    if (sampleFile == null) {
                        FileModel fileModel = item.getFiles().get(formatSelectedPosition);
                        // Builds a new Item from the current one and marks it as a sample, so the
                        // load service receives a sample request while the shown item stays
                        // unchanged.
                        Item sampleItem = new Item(item);
                        sampleItem.setSample(true);
                        BooksLoadService.loadBookFile(getActivity(), sampleItem, fileModel);
                    }
                    else {
                        sampleBtn.setEnabled(true);
                        ((BaseActivity) getActivity()).openBookFile(sampleFile);
                    }
                    break;
            }

        }
    };

    /**
     * form action button content according to current item and selected file
     * models state
     * 
     * @param item
     * @param fileModel
     */
    private void adjustBookActionButton(Item item, FileModel fileModel) {

        // Acquired, unpriced or zero-priced items get a Download label, and the open button shows
        // only when a file for the item exists; INVISIBLE keeps its space in the layout.
        if (item.isAquired() || item.getPrice() == null
                || item.getPrice().getAmount() == 0) {
            bookActionBtn.setText(R.string.download);
            bookActionBtn.setVisibility(View.VISIBLE);
            bookOpenBtn.setVisibility(FileUtils.isItemFileExist(item, false) ? View.VISIBLE
                    : View.INVISIBLE);

        } else {

            if (item.getPrice() != null
                    && StringUtils.validateJSONString(item.getPrice().getCurrency()) != null) {
                // A priced item shows "<amount> <symbol>", using the currency code mapped to a
                // symbol, and hides the open button since the item is not owned.
                String currencySymbol = CurrencyUtils.getCurrencySymbol(item.getPrice().getCurrency());
                bookActionBtn.setText(item.getPrice().getAmount() + " " + currencySymbol);
                bookActionBtn.setVisibility(View.VISIBLE);
                bookOpenBtn.setVisibility(View.INVISIBLE);
            } else {
                // Without a valid currency the action button is removed entirely, leaving only the
                // open button when a file exists.
                bookActionBtn.setVisibility(View.GONE);
                bookOpenBtn.setVisibility(FileUtils.isItemFileExist(item, false) ? View.VISIBLE
                        : View.INVISIBLE);
            }
        }
    }

    /**
     * define expandable lay visibility status according to item object and
     * expanded or not state of lay TODO: here also expand/collapse animation
     * should happen
     * 
     * @param item
     */
    private void adjustExpandableInfoLay(Item item) {
        // The whole info container is hidden when the item has none of the fields the block can
        // show; the detail rows are filled only while it is open, so closed blocks skip the string
        // building.
        infoBookContainerV.setVisibility(hasItemDataForBookInfo(item) ? View.VISIBLE : View.GONE);

        if (hasItemDataForBookInfo(item)) {
            if (isInfoLayExpanded)
                populateExpandableInfoLay(item);
            infoExpandedFL.setVisibility(isInfoLayExpanded ? View.VISIBLE
                    : View.GONE);
            infoExpandArrowsVIv
                    .setImageResource(isInfoLayExpanded ? R.drawable.arrow_up
                            : R.drawable.arrow_down);

        }

    }

    /**
     * according to file model states are showing download progress or bottom
     * panel or both
     */
    private void populateBottomPanel() {
        // While this item is queued or downloading, the progress layout replaces the bottom panel;
        // otherwise the panel with the spinner and action button is shown.
        if (item != null) {
            if (booksLoaderModel.isQueuedOrLoading(item.getId())) {
                bottomPanelLL.setVisibility(View.GONE);
                fileProgressLayLL.setVisibility(View.VISIBLE);

                // constructing current load file format
                String format = "";
                // The label reads "Loading" plus the upper-cased short format name, for example
                // "Loading EPUB"; if the loader has no file model the format part is empty.
                // Locale.US keeps upper-casing independent of the device language.
                FileModel fileModel = booksLoaderModel.getItemFile(item.getId());
                if (fileModel != null)
                    format = fileModel.getFileFormat().getShortName();

                loadLableVTv.setText(getString(R.string.loading) + " "
                        + format.toUpperCase(Locale.US));
                adjustProgressView();
            } else {
                bottomPanelLL.setVisibility(View.VISIBLE);
                fileProgressLayLL.setVisibility(View.GONE);

                // The spinner is rebuilt before the action button so both reflect the current
                // formatSelectedPosition.
                adjustFormatSpinner(item);
                // An item with no files has no selected file.
                adjustBookActionButton(item, item.getFiles() == null || item.getFiles().isEmpty() ? null
                        : item.getFiles().get(formatSelectedPosition));
            }
        }
    }

    /**
     * adjusting downloading progress state according to download progress state
     */
    private void adjustProgressView() {
        // An active download gets a determinate bar, updated by fileListener; an item that is only
        // queued gets an indeterminate bar with its progress reset to 0.
        if (booksLoaderModel.isLoading(item.getId())) {
            fileLoadBP.setIndeterminate(false);
        } else {
            fileLoadBP.setProgress(0);
            fileLoadBP.setIndeterminate(true);
        }
    }

    /**
     * determines if item has at least one of data that {@link #infoBookContainerV }
     * lay can show
     * 
     * @param item
     * @return
     */
    private boolean hasItemDataForBookInfo(Item item) {
        // Because && binds tighter than ||, categories and languages each count only when non-null
        // and non-empty; a non-empty ISBN or publisher, or a non-zero year or page count, is
        // enough alone.
        return !StringUtils.isEmpty(item.getIsbn())
                || !StringUtils.isEmpty(item.getPublisher())
                || item.getPublicationYear() != 0 || item.getPagesNumber() != 0
                || item.getCategories() != null
                && !item.getCategories().isEmpty()
                || item.getLanguages() != null
                && !item.getLanguages().isEmpty();
    }

    /**
     * do actual population of book info lay
     * 
     * @param item
     */
    private void populateExpandableInfoLay(Item item) {
        // Each row is hidden when its value is missing, empty or zero, yet its text is still set
        // from the format string.
        iEISBNVTv.setVisibility(StringUtils.isEmptyOrNull(item.getIsbn()) ? View.GONE
                : View.VISIBLE);
        iEISBNVTv.setText(getString(R.string.book_details_info_expanded_isbn,
                item.getIsbn()));

        iEPublisherVTv.setVisibility(StringUtils.isEmptyOrNull(item
                .getPublisher()) ? View.GONE : View.VISIBLE);
        iEPublisherVTv.setText(getString(
                R.string.book_details_info_expanded_publisher,
                item.getPublisher()));

        iEYearVTv
                .setVisibility(item.getPublicationYear() == 0 ? View.GONE
                        : View.VISIBLE);
        // The year and page counts are turned into strings by appending "" before formatting; a
        // value of 0 counts as absent and hides the row.
        iEYearVTv.setText(getString(R.string.book_details_info_expanded_year,
                item.getPublicationYear() + ""));

        iEPagesNumberVTv
                .setVisibility(item.getPagesNumber() == 0 ? View.GONE
                        : View.VISIBLE);
        iEPagesNumberVTv.setText(getString(
                R.string.book_details_info_expanded_pages_number,
                item.getPagesNumber() + ""));

        iECategoriesVTv.setVisibility(item.getCategories() == null
                || item.getCategories().isEmpty() ? View.GONE : View.VISIBLE);
        if (item.getCategories() != null && !item.getCategories().isEmpty()) {

            StringBuilder categories = new StringBuilder();
            for (Category cat : item.getCategories()) {
                categories.append(cat.getName());
                categories.append(", ");
            }

            // Categories are joined like the authors, so "Fiction" and "History" become "Fiction,
            // History" in the formatted row.
            iECategoriesVTv.setText(getString(
                    R.string.book_details_info_expanded_categories, categories
                            .toString().substring(0, categories.length() - 2)));
        }

        iELanguagesVTv.setVisibility(item.getLanguages() == null
                || item.getLanguages().isEmpty() ? View.GONE : View.VISIBLE);
        if (item.getLanguages() != null && !item.getLanguages().isEmpty()) {

            StringBuilder langs = new StringBuilder();
            for (Language lang : item.getLanguages()) {
                langs.append(lang.getNativeName());
                langs.append(", ");
            }
            // Languages use their native names, joined with ", " in the same way.
            iELanguagesVTv.setText(getString(
                    R.string.book_details_info_expanded_languages, langs
                            .toString().substring(0, langs.length() - 2)));
        }
    }

    /**
     * format spinner is hidden when item has no files, else - shown with
     * format list to choose from
     * 
     * @param item
     */
    private void adjustFormatSpinner(Item item) {

        // Made visible first so an earlier hidden state does not stay once files appear; hidden
        // again when the item has no files.
        formatVSp.setVisibility(View.VISIBLE);
        if (item.getFiles() != null && item.getFiles().size() != 0) {
            FormatSpinnerAdapter adapterFormats = new FormatSpinnerAdapter(
                    getActivity(), item);
            formatVSp.setAdapter(adapterFormats);

            // Restores the saved format index, then attaches the listener that keeps the action
            // button in step with the choice.
            formatVSp.setSelection(formatSelectedPosition);
            formatVSp.setOnItemSelectedListener(itemSelectedListener);
        } else {
            formatVSp.setVisibility(View.GONE);
        }

    }

    /**
     * listener for format spinner events
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Records the chosen index, then redraws the action button for the file at that index.
            if (position != formatSelectedPosition)
                formatSelectedPosition = position;
            
            adjustBookActionButton(item, item.getFiles().get(formatSelectedPosition));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private BooksLoaderModel.FileListener fileListener = new BooksLoaderModel.FileListener() {

        @Override
        public void onProgress(long count, long totalCount, String itemId,
                FileModel fileModel) {
            // Sizes come as longs and are cast to int for the ProgressBar, which takes int values.
            fileLoadBP.setMax((int) totalCount);
            fileLoadBP.setProgress((int) count);
        }
    };

    /**
     * Loader events; each one redraws from the loader's state for this fragment's item.
     */
    private BooksLoaderModel.LoadsListener loadListener = new BooksLoaderModel.LoadsListener() {

        @Override
        public void onItemQueued(String itemId, FileModel fileModel) {
            populateBottomPanel();
        }

        @Override
        public void onStartLoading(String itemId, FileModel fileModel) {
            // The panel switches to the progress layout first, then the progress listener is
            // attached for the item that started.
            populateBottomPanel();
            booksLoaderModel.addFileListener(fileListener, itemId);
        }

        @Override
        public void onLoadFinished(BooksLoaderModel.LoadsListener.LoadResult result, String itemId,
                FileModel fileModel) {
            // After a finish the progress listener is detached and the whole UI is repainted, so
            // the sample and open buttons see the new file; any status text is shown as a toast
            // and the sample button is enabled again.
            booksLoaderModel.removeFileListener(fileListener, itemId);
            populateUI();
            
            if (result != null && !TextUtils.isEmpty(result.getStatusText())) {
                Toast.makeText(getActivity(), result.getStatusText(), Toast.LENGTH_LONG).show();
            }
            sampleBtn.setEnabled(true);
        }

        @Override
        public void onLoadsCancelled() {
            // Removes the progress listener through the overload without an item id, as
            // onDestroyView does, then redraws the panel and re-enables the sample button.
            booksLoaderModel.removeFileListener(fileListener);
            populateBottomPanel();
            sampleBtn.setEnabled(true);
        }

    };

    private PurchaseModel.PurchaseListener purchaseListener = new PurchaseModel.PurchaseListener() {

        @Override
        public void onItemOwned(Item item, FileModel file) {
            // Reacts only when the owned item has the same id as the shown one; the owned item
            // then replaces the shown one before the panel and spinner are redrawn.
            if (BookDetailsFragment.this.item != null
                    && BookDetailsFragment.this.item.getId().equals(item.getId())) {
                BookDetailsFragment.this.item = item;
                populateBottomPanel();
                adjustFormatSpinner(item);
            }
        }
    };

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the scanner reports the stored book file (compared as File paths), the book
            // opens right away; the UI is refreshed for any scanned file. Before an item has
            // loaded there is no book to compare.
            if (item == null) {
                return;
            }
            File file = getBooksFromStore().getBookFile();
            Uri uri = intent.getData();
            if (uri != null && file != null) {
                File scannedFile = new File(uri.getPath());
                if (file.equals(scannedFile))
                    ((BaseActivity) getActivity()).openBookFile(file);
            }
            populateUI();
        }
    };

    private void registerScanFileReceiver() {
        // Matches only broadcasts with this action whose data uses the "file" scheme; once a data
        // scheme is added, an intent without matching data is not delivered.
        final IntentFilter filter = new IntentFilter("com.elefant.reader2.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED");
        filter.addDataScheme("file");
        getActivity().registerReceiver(mScanReceiver, filter);
    }

    private void unregisterScanFileReceiver() {
        // Called only from onPause, so each unregister follows the register made in onResume.
        getActivity().unregisterReceiver(mScanReceiver);
    }

}
