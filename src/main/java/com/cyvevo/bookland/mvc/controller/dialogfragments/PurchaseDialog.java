/*
 * Shows a purchase confirmation for one file of a catalogue item, charging the account balance or,
 * when a card was supplied, topping the balance up first and then buying. The static showDialog
 * and newInstance methods pack the item, the file and, when a card is given, the card data plus a
 * snapshot of the cached balance into the fragment arguments. onCreate reads those arguments to
 * pick a DialogType, and onCreateView either renders at once or starts UpdateBalanceInfoTask to
 * fetch the balance. The buy button starts PurchaseTask directly, or a top-up whose success
 * callback starts it. Both tasks live in static fields and are pointed at the current fragment
 * instance through setDialog, while saved waiting flags let a recreated dialog re-attach and
 * replay a result that finished while it was detached.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.Contributor;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.CardUtils;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

/**
 * Implements TopUpCompletionListener so that the result of a top-up started through the base class
 * comes back to onTopUpComplete, where a successful top-up continues straight into the purchase.
 */
public class PurchaseDialog extends BaseTopUpbalanceDialog implements TopUpCompletionListener {

    /**
     * Buys the item in the background and then refreshes the account. The purchased item and any
     * exception are kept in fields so onPostExecute can read them on the UI thread, possibly later
     * through a replay from onStart.
     */
    protected static class PurchaseTask extends AsyncTask<ItemShort, Void, Void> {

        /**
         * Holds either the purchase failure or an AccountChangedException from the refresh after a
         * successful purchase; when non-null, onPostExecute shows it as an error.
         */
        private Exception e;
        private Item item;
        /**
         * Swapped for the live fragment, or set to null, through setDialog while the task runs;
         * onPostExecute does nothing while it is null.
         */
        private PurchaseDialog dialog;

        public PurchaseTask(PurchaseDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            ((BaseActivity) dialog.getActivity()).showProgressDialog(dialog.getString(R.string.progress_purchasing),
                    false);
            // Set before the background work starts, so a state save taken mid-purchase records
            // that a result is still pending and onStart can pick it up again.
            dialog.waitingPurchaseResult = true;
        }

        @Override
        protected Void doInBackground(ItemShort... params) {
            ItemShort itemShort = params[0];
            try {
                OSTLogger.d("purchasing item");
                // Buys the first file in the item's file list, not the file this dialog was opened
                // with. An empty list makes get(0) throw, which the catch below stores as the task
                // error.
                item = ModelsFactory.getPurchaseModel().purchaseItem(itemShort.getId(),
                        itemShort.getFiles().get(0).getId());
            } catch (Exception e) {
                this.e = e;
                // Returning early skips the balance refresh, so a failed purchase leaves the
                // cached account untouched.
                return null;
            }

            if (this.item != null) {
                try {
                    ModelsFactory.getAccountModel().updateAccountInfo();
                } catch (AccountModel.AccountChangedException e) {
                    this.e = e;
                } catch (Exception e) {
                    // When refreshing the account fails for any other reason, the cached balance
                    // is reduced locally instead: a balance of 500 and a price of 120 are stored
                    // as 380 through updateAccountBalance.
                    Money accountMoney = ModelsFactory.getAccountModel().getAccountInfo().getBalance();
                    double itemPrice = itemShort.getPrice().getAmount();
                    accountMoney.setAmount(accountMoney.getAmount() - itemPrice);
                    ModelsFactory.getAccountModel().updateAccountBalance(accountMoney);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // dialog is null after onStop detached the task. The waiting flag is then left true,
            // so onStart on the next attached instance sees a FINISHED task and calls this method
            // again.
            if (dialog != null) {
                dialog.waitingPurchaseResult = false;
                ((BaseActivity) dialog.getActivity()).dismissProgressDialog();
                if (e != null) {
                    ((BaseActivity) dialog.getActivity()).showErrorDialog(e);
                } else {
                    if (this.item != null) {
                        Toast.makeText(dialog.getActivity(),
                                dialog.getString(R.string.dialog_purch_purchased_succesfully), Toast.LENGTH_LONG).show();
                        FileModel ownedItemFile = null;
                        // Looks in the returned item for the file whose id matches the dialog's
                        // file. Only that file is handed to BooksLoadService, and nothing is
                        // loaded if no id matches.
                        for (FileModel file : item.getFiles()) {
                            if (file.getId() == dialog.file.getId()) {
                                ownedItemFile = file;
                                break;
                            }
                        }
                        if (ownedItemFile != null) {
                            BooksLoadService.loadBookFile(dialog.getActivity(), item, ownedItemFile);
                        }
                        // The dialog is dismissed only on success; the two other outcomes leave it
                        // open so the user can read the message or retry.
                        dialog.dismiss();
                    } else {
                        // A purchase that returns no item and throws nothing is reported to the
                        // user as insufficient funds.
                        Toast.makeText(dialog.getActivity(), dialog.getString(R.string.dialog_purch_insufficient_founds),
                                Toast.LENGTH_LONG).show();
                    }

                }
            }
        }

        /**
         * Called with the new fragment from onCreateView and onStart, and with null from onStop
         * and onDestroyView, so the task never touches a fragment that is stopped.
         */
        public void setDialog(PurchaseDialog dialog) {
            this.dialog = dialog;
        }

    }

    /**
     * Fetches fresh account info when no balance snapshot came in the arguments. It detects a
     * currency change so that the dialog is not shown with a balance in a different currency.
     */
    private static class UpdateBalanceInfoTask extends AsyncTask<Void, Void, Void> {

        private PurchaseDialog dialogFragment;
        private AccountInfo info;
        private boolean currencyChanged = false;
        private Exception e;

        public UpdateBalanceInfoTask(PurchaseDialog dialogFragment) {
            this.dialogFragment = dialogFragment;
        }

        @Override
        protected void onPreExecute() {
            dialogFragment.waitingUpdateResult = true;
            // Hides the content and shows the progress bar until onPostExecute restores them.
            dialogFragment.setUIByUpdateTaskState(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AccountModel accountModel = ModelsFactory.getAccountModel();
            // Captures the currency from the cached account before the refresh, so it can be
            // compared afterwards; a cached balance of "USD" followed by a refreshed "EUR" sets
            // currencyChanged to true.
            String currency = accountModel.getAccountInfo().getBalance().getCurrency();

            try {
                accountModel.updateAccountInfo();
                info = accountModel.getAccountInfo();
                currencyChanged = !currency.equals(info.getBalance().getCurrency());
            } catch (Exception e) {
                // On failure info stays null, which routes onPostExecute to the error branch.
                this.e = e;
                OSTLogger.e("Could not update account info", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialogFragment != null) {
                BaseActivity activity = (BaseActivity) dialogFragment.getActivity();
                dialogFragment.waitingUpdateResult = false;
                // A currency change takes priority over a successful refresh: the user gets an
                // alert and the dialog closes without rendering.
                if (currencyChanged) {
                    String dialogMessage = dialogFragment.getString(R.string.dialog_purch_currency_changed);
                    activity.showAlertDialog(null, dialogMessage);
                    dialogFragment.dismiss();
                } else if (info != null) {
                    dialogFragment.setUIByUpdateTaskState(false);
                    // The balance must be stored before setUIByDialogType, because the PURCHASE
                    // branch compares it with the item price.
                    dialogFragment.accountBalance = info.getBalance();
                    dialogFragment.setUIByDialogType();
                } else {
                    activity.showErrorDialog(e);
                    dialogFragment.dismiss();
                }
            }
        }

        public void setDialog(PurchaseDialog dialogFragment) {
            this.dialogFragment = dialogFragment;
        }

    }

    /**
     * Opens the card-payment variant using a card identified by PayOnline card info; newInstance
     * also snapshots the cached balance.
     */
    public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies, Money topUpAmount,
            PayOnlineCardInfo poCardInfo, ItemShort item, FileModel file) {
        PurchaseDialog dialogFragment = PurchaseDialog.newInstance(item, file, poCurrencies, topUpAmount, poCardInfo,
                null);
        FragmentUtils.showDialogSafely(context, dialogFragment, DIALOG_TAG);
    }

    /**
     * Opens the card-payment variant using a Card object in place of PayOnline card info.
     */
    public static void showDialog(FragmentActivity context, CurrenciesResponse poCurrencies, Money topUpAmount,
            Card card, ItemShort item, FileModel file) {
        PurchaseDialog dialogFragment = PurchaseDialog.newInstance(item, file, poCurrencies, topUpAmount, null, card);
        FragmentUtils.showDialogSafely(context, dialogFragment, DIALOG_TAG);
    }

    /**
     * Opens the balance-only variant; with no balance in the arguments, the dialog fetches it
     * through UpdateBalanceInfoTask.
     */
    public static void showDialog(FragmentActivity context, ItemShort item, FileModel file) {
        PurchaseDialog dialogFragment = PurchaseDialog.newInstance(item, file);
        FragmentUtils.showDialogSafely(context, dialogFragment, DIALOG_TAG);
    }

    /**
     * Stores only the item and file. The absence of ACCOUNT_BALANCE_KEY is what later makes
     * onCreate choose DialogType.PURCHASE.
     */
    private static PurchaseDialog getDialogWithItemParams(ItemShort item, FileModel file) {
        PurchaseDialog purchaseDialog = new PurchaseDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ITEM_KEY, item);
        arguments.putParcelable(FILE_KEY, file);
        purchaseDialog.setArguments(arguments);
        return purchaseDialog;
    }

    public static PurchaseDialog newInstance(ItemShort item, FileModel file) {
        return getDialogWithItemParams(item, file);
    }

    public static PurchaseDialog newInstance(ItemShort item, FileModel file, CurrenciesResponse poCurrencies,
            Money topUpAmount, PayOnlineCardInfo poCardInfo, Card card) {

        // Exactly one payment source is accepted: both null, or both non-null, throws. A Card with
        // null poCardInfo passes the check.
        if ((card == null && poCardInfo == null) || (card != null && poCardInfo != null)) {
            throw new IllegalArgumentException("Card xor payonline card info should not be null");
        }

        PurchaseDialog purchaseDialog = getDialogWithItemParams(item, file);
        Bundle arguments = purchaseDialog.getArguments();

        if (card != null) {
            arguments.putParcelable(CARD_KEY, card);
        } else if (poCardInfo != null) {
            arguments.putParcelable(PO_CARD_KEY, poCardInfo);
        }

        // Snapshots the cached balance into the arguments. Its presence is what onCreate uses to
        // select the card variant, and it also spares that variant a network refresh.
        Money accountBalance = ModelsFactory.getAccountModel().getAccountInfo().getBalance();
        arguments.putParcelable(ACCOUNT_BALANCE_KEY, accountBalance);

        arguments.putParcelable(TOP_UP_AMOUNT_KEY, topUpAmount);
        arguments.putParcelable(CURRENCIES_KEY, poCurrencies);

        return purchaseDialog;

    }

    private ItemShort item;
    private Card card;
    private View buyLL, continueLL, chargeBalanceLL, chargeCardLL, insuffBalanceLL;
    private Button buyBtn;
    private TextView chargeCardVTv;
    private TextView accountBalanceTV, chargeBalanceTV;
    /**
     * Comes from the arguments, from saved state, or from UpdateBalanceInfoTask. It stays null
     * while the balance is loading, and isEnoughMoneyToByItem must not run until it is set.
     */
    private Money accountBalance;
    /**
     * Gates the buy button and survives recreation through AGREEMENT_CONFIRMED_KEY.
     */
    private boolean isAgreementConfirmed;
    private View contentLL;
    private ProgressBar progressBP;
    private View errorLL;
    private DialogType dialogType;
    private FileModel file;
    private CheckBox agreementConfirmBtnCxb;
    private TextView cardNumberVTv;
    private ImageView cardVIv;
    /**
     * These flags record a task started for this dialog whose result has not been applied yet.
     * They are saved in instance state so a recreated fragment knows to re-attach.
     */
    private boolean waitingUpdateResult;
    private boolean waitingPurchaseResult;
    /**
     * The tasks are static so they outlive a single fragment instance across configuration
     * changes. As a result, every PurchaseDialog shares one slot per task type.
     */
    private static UpdateBalanceInfoTask updateBalancetask;
    private static PurchaseTask purchasetask;
    private Money topUpAmount;
    private PayOnlineCardInfo poCardInfo;
    private CurrenciesResponse poCurrencies;
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Both the card row and the continue button hand over to card selection for the
                // same item and file, then close this dialog.
                case R.id.ll_card_lay:
                case R.id.btn_continue_purchase:
                    CardsDialog.showDialogForPurchase(getActivity(), item, file);
                    PurchaseDialog.this.dismiss();
                    break;
                case R.id.btn_buy:
                    // With enough balance the purchase starts directly. Otherwise the configured
                    // card tops up by topUpAmount, and the purchase continues in onTopUpComplete.
                    // With no card at all, the click does nothing.
                    if (isEnoughMoneyToByItem()) {
                        purchasetask = new PurchaseTask(PurchaseDialog.this);
                        purchasetask.execute(item);
                    } else {
                        if (card != null || poCardInfo != null) {
                            if (card != null) {
                                topUpBalance(topUpAmount, card, poCurrencies);
                            } else {
                                // The PayOnline variant passes only the card id to the top-up
                                // call, while a Card is passed whole.
                                topUpBalance(topUpAmount, poCardInfo.getId(), poCurrencies);
                            }
                        }
                    }
                    break;
            }

        }

    };

    private LinearLayout mainDialogContainerV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.OST_Theme_Dialog_NoActionBar_NoBackground);

        final Bundle arguments = getArguments();
        item = arguments.getParcelable(ITEM_KEY);
        file = arguments.getParcelable(FILE_KEY);

        // The balance key marks the card variant, and the card key that is present decides which
        // payment field is filled. Without the balance key the dialog uses the plain balance
        // purchase.
        if (arguments.containsKey(ACCOUNT_BALANCE_KEY)) {
            accountBalance = arguments.getParcelable(ACCOUNT_BALANCE_KEY);
            topUpAmount = arguments.getParcelable(TOP_UP_AMOUNT_KEY);
            poCurrencies = arguments.getParcelable(CURRENCIES_KEY);
            if (arguments.containsKey(PO_CARD_KEY)) {
                dialogType = DialogType.EXISTS_CARD_PURCHASE;
                poCardInfo = arguments.getParcelable(PO_CARD_KEY);
            } else if (arguments.containsKey(CARD_KEY)) {
                dialogType = DialogType.EXISTS_CARD_PURCHASE;
                card = arguments.getParcelable(CARD_KEY);
            }
        } else {
            dialogType = DialogType.PURCHASE;
        }

        if (savedInstanceState != null) {
            waitingUpdateResult = savedInstanceState.getBoolean(WAITING_UPDATE_RESULT_KEY);
            waitingPurchaseResult = savedInstanceState.getBoolean(WAITING_PURCHASE_RESULT_KEY);
            // The saved balance is only a fallback for the balance-only variant;
            // onSaveInstanceState writes it only when the arguments lack one, so the two never
            // conflict.
            if (accountBalance == null && savedInstanceState.containsKey(ACCOUNT_BALANCE_KEY)) {
                accountBalance = savedInstanceState.getParcelable(ACCOUNT_BALANCE_KEY);
            }
            isAgreementConfirmed = savedInstanceState.getBoolean(AGREEMENT_CONFIRMED_KEY, false);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title removal has to be requested on the Dialog before its content is set, which is why
        // it is done here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        OSTLogger.e("onCreateView() for " + this);
        View view = inflater.inflate(R.layout.dialogfragment_purchase_book, container, false);

        mainDialogContainerV = (LinearLayout) view.findViewById(R.id.ll_purch_dialog_main_container);

        progressBP = (ProgressBar) view.findViewById(R.id.bp_progress_indicator);
        errorLL = view.findViewById(R.id.v_error_description);
        errorLL.setVisibility(View.GONE);
        contentLL = view.findViewById(R.id.ll_content);
        buyLL = view.findViewById(R.id.ll_purchase_buy_layout);
        continueLL = view.findViewById(R.id.ll_purchase_continue_layout);
        chargeBalanceLL = view.findViewById(R.id.ll_charge_balance_contatiner);
        chargeCardLL = view.findViewById(R.id.ll_charge_card_container);
        insuffBalanceLL = view.findViewById(R.id.ll_insufficient_container);

        chargeBalanceTV = (TextView) view.findViewById(R.id.tv_charge_balance);
        accountBalanceTV = (TextView) view.findViewById(R.id.tv_account_balance);
        cardNumberVTv = (TextView) view.findViewById(R.id.tv_card_number);
        chargeCardVTv = (TextView) view.findViewById(R.id.tv_charge_card);
        cardVIv = (ImageView) view.findViewById(R.id.iv_card_icon);
        buyBtn = (Button) view.findViewById(R.id.btn_buy);

        agreementConfirmBtnCxb = (CheckBox) view.findViewById(R.id.dialog_purchase_confirm_agreement_checkbox);
        agreementConfirmBtnCxb
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        isAgreementConfirmed = isChecked;
                        PurchaseDialog.this.buyBtn.setEnabled(isAgreementConfirmed);
                    }
                });
        // Applies the restored agreement flag, because the checkbox listener only fires on later
        // changes.
        buyBtn.setEnabled(isAgreementConfirmed);
        buyBtn.setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_continue_purchase).setOnClickListener(onClickListener);
        view.findViewById(R.id.ll_card_lay).setOnClickListener(onClickListener);

        TextView title = (TextView) view.findViewById(R.id.tv_dialog_title);
        title.setText(R.string.dialog_purch_title);

        Money itemPrice = item.getPrice();

        // The first contributor is shown as author; with an empty list the author view keeps its
        // layout text.
        if (item.getContributorsList().size() != 0) {
            String authorName = item.getContributorsList().get(0).getName();
            ((TextView) view.findViewById(R.id.tv_book_author)).setText(getString(R.string.dialog_purch_author,
                    authorName));
        }

        ((TextView) view.findViewById(R.id.tv_book_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_book_format)).setText(file.getFileFormat().getShortName());
        ((TextView) view.findViewById(R.id.tv_book_price)).setText(StringUtils.getMoneyString(itemPrice));

        NetworkImageView coverImageVIv = (NetworkImageView) view.findViewById(R.id.iv_cover_image);
        String itemId = item.getId();

        // Placeholder and error backgrounds are chosen from the item id, so the same item gets the
        // same backgrounds every time.
        coverImageVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
        coverImageVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
        coverImageVIv.setImageUrl(item.getPictureUrl(), ImageLoaderContainer.getImageLoader());

        // A known balance renders at once. While waiting, an existing task is re-attached and a
        // finished one is replayed, and a running one just shows the progress bar. In every other
        // case a new fetch starts.
        if (accountBalance != null) {
            setUIByUpdateTaskState(false);
            setUIByDialogType();
        } else {
            if (waitingUpdateResult) {
                if (updateBalancetask == null) {
                    updateBalancetask = new UpdateBalanceInfoTask(this);
                    updateBalancetask.execute();
                } else {
                    updateBalancetask.setDialog(this);
                    if (updateBalancetask.getStatus() == AsyncTask.Status.FINISHED) {
                        updateBalancetask.onPostExecute(null);
                    } else {
                        setUIByUpdateTaskState(true);
                    }
                }
            } else {
                updateBalancetask = new UpdateBalanceInfoTask(this);
                updateBalancetask.execute();
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Mirrors the update-task handling in onCreateView, but runs in onStart because onStop
        // detaches the purchase and update tasks.
        if (waitingUpdateResult && updateBalancetask != null) {
            updateBalancetask.setDialog(this);
            if (updateBalancetask.getStatus() == AsyncTask.Status.FINISHED) {
                updateBalancetask.onPostExecute(null);
            }
        }
        // A pending purchase is re-attached the same way, and a result that finished while
        // detached is applied now through onPostExecute.
        if (waitingPurchaseResult) {
            if (purchasetask == null) {
                // purchasetask has beef gc-ed... this should not happen but dismiss the
                // dialog in this case.
                this.dismiss();
            } else {
                purchasetask.setDialog(this);
                if (purchasetask.getStatus() == AsyncTask.Status.FINISHED) {
                    purchasetask.onPostExecute(null);
                }
            }
        }

        agreementConfirmBtnCxb.setText(R.string.dialog_purch_confirm_agreement);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (purchasetask != null) {
            purchasetask.setDialog(null);
        }
        if (updateBalancetask != null) {
            updateBalancetask.setDialog(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(WAITING_UPDATE_RESULT_KEY, waitingUpdateResult);
        outState.putBoolean(WAITING_PURCHASE_RESULT_KEY, waitingPurchaseResult);
        // The balance is saved only when it was fetched rather than passed in, since the arguments
        // already survive recreation.
        if (!getArguments().containsKey(ACCOUNT_BALANCE_KEY) && accountBalance != null) {
            outState.putParcelable(ACCOUNT_BALANCE_KEY, accountBalance);
        }
        outState.putBoolean(AGREEMENT_CONFIRMED_KEY, isAgreementConfirmed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (updateBalancetask != null) {
            updateBalancetask.setDialog(null);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only a running balance fetch is cancelled, and AsyncTask then skips its onPostExecute; a
        // purchase in progress is left to finish.
        if (updateBalancetask != null && updateBalancetask.getStatus() == AsyncTask.Status.RUNNING) {
            updateBalancetask.cancel(true);
        }
    }

    @Override
    public void onTopUpComplete(TopUpResult result) {
        // A successful top-up goes straight into the purchase with the item held by this dialog.
        // Every other status is left to the base class.
        if (result.getStatus() == CommunicationManager.TopUpStatus.SUCCEED) {
            purchasetask = new PurchaseTask(this);
            purchasetask.execute(item);
        } else {
            super.onTopUpComplete(result);
        }
    }

    /**
     * Fills the layout for the current dialog type. The PURCHASE branch needs accountBalance to be
     * set, and the card branch needs topUpAmount.
     */
    private void setUIByDialogType() {
        switch (dialogType) {
            case EXISTS_CARD_PURCHASE:
            case NEW_CARD_PURCHASE:
                continueLL.setVisibility(View.GONE);
                buyLL.setVisibility(View.VISIBLE);
                chargeBalanceTV.setVisibility(View.GONE);
                chargeCardLL.setVisibility(View.VISIBLE);
                // The shown card number is built from a Card's number or from the PayOnline label,
                // and its last four characters follow the mask: "...5678" becomes the mask plus "
                // 5678".
                String numberString = "";
                if (card != null) {
                    numberString = String.valueOf(card.getCardNumber());
                } else {
                    if (poCardInfo != null) {
                        numberString = poCardInfo.getLabel();
                    }
                }
                cardNumberVTv.setText(getString(R.string.card_number_mask) + " "
                        + numberString.substring(numberString.length() - 4));
                // Falls back to the add-card icon when the first two characters are not digits; a
                // label beginning with "**" fails parseInt and keeps this icon.
                int cardImageResource = R.drawable.card_add;
                try {
                    int prefix = Integer.parseInt(numberString.substring(0, 2));
                    cardImageResource = CardUtils.getCardImageResource(prefix);
                } catch (NumberFormatException e1) {
                    OSTLogger.e("Could not parse card label first 2 numbers, label: " + numberString);
                }
                cardVIv.setImageResource(cardImageResource);

                String chargeMoney = StringUtils.getMoneyString(topUpAmount);

                chargeCardVTv.setText(getString(R.string.dialog_purch_will_be_charged, chargeMoney));
                break;
            case PURCHASE:
                // Enough balance shows the buy section with the price to be charged. Otherwise the
                // continue section shows the current balance and leads to card selection.
                if (isEnoughMoneyToByItem()) {
                    buyLL.setVisibility(View.VISIBLE);
                    continueLL.setVisibility(View.GONE);
                    chargeCardLL.setVisibility(View.GONE);
                    chargeBalanceLL.setVisibility(View.VISIBLE);
                    Money price = item.getPrice();
                    chargeBalanceTV.setText(getString(R.string.dialog_purch_balance_charge,
                            StringUtils.getMoneyString(price)));
                } else {
                    continueLL.setVisibility(View.VISIBLE);
                    buyLL.setVisibility(View.GONE);
                    insuffBalanceLL.setVisibility(View.VISIBLE);
                    accountBalanceTV.setText(getString(R.string.dialog_purch_on_your_balance,
                            StringUtils.getMoneyString(accountBalance)));

                }
                break;
        }
        try {
            // Shrink the dialog container when the scroll content is shorter than the scroll view
            contentLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        // The listener removes itself on the first layout pass so the height
                        // adjustment runs only once. The remove method was renamed in API 16,
                        // which is why the version check is needed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            contentLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            contentLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        int scrollViewHeight = contentLL.getHeight();
                        View scrollChild = ((ScrollView) contentLL).getChildAt(0);
                        int scrollChildHeight = scrollChild.getHeight();

                        // All three heights must be measured and the scroll view must be taller
                        // than its child. With a scroll view of 600, a child of 450 and a
                        // container of 900, the container is set to 750.
                        if (scrollViewHeight != 0 && scrollChildHeight != 0 && mainDialogContainerV.getHeight() != 0
                                && scrollViewHeight > scrollChildHeight) {
                            mainDialogContainerV.setLayoutParams(new RelativeLayout.LayoutParams(mainDialogContainerV
                                    .getWidth(), mainDialogContainerV.getHeight() - (scrollViewHeight - scrollChildHeight)));
                        }
                    } catch (Exception e) {
                        OSTLogger.e("can't reset scrollView height", e);
                    }
                }
            });
        } catch (Exception e) {
            OSTLogger.e("can't reset scrollView height", e);
        }
    }

    private void setUIByUpdateTaskState(boolean isRunning) {
        // The progress bar and content are always toggled as opposites, so exactly one of them is
        // visible.
        progressBP.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        contentLL.setVisibility(isRunning ? View.GONE : View.VISIBLE);
    }

    private boolean isEnoughMoneyToByItem() {
        Money itemPrice = item.getPrice();
        // Only amounts are compared, not currencies. An equal balance counts as enough: a balance
        // of 150 against a price of 150 returns true, while 100 against 150 returns false.
        if (accountBalance.getAmount() >= itemPrice.getAmount()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * PURCHASE pays from the balance. The two card types are rendered identically by
     * setUIByDialogType, both with a top-up charge line.
     */
    public enum DialogType {
        PURCHASE, EXISTS_CARD_PURCHASE, NEW_CARD_PURCHASE
    }

    /**
     * Tag under which showDialogSafely adds the fragment.
     */
    private static final String DIALOG_TAG = "PurchaseDialog.tag";

    /**
     * Keys shared by the fragment arguments and the saved state. ACCOUNT_BALANCE_KEY appears in
     * both, and onSaveInstanceState and onCreate keep those two uses apart.
     */
    private static final String WAITING_UPDATE_RESULT_KEY = "PurchaseDialog.waitingResultKey";
    private static final String WAITING_PURCHASE_RESULT_KEY = "PurchaseDialog.waitingPurchaseResultKey";
    private static final String ACCOUNT_BALANCE_KEY = "PurchaseDialog.accountBalanceKey";
    private static final String ITEM_KEY = "PurchaseDialog.itemKey";
    private static final String FILE_KEY = "PurchaseDialog.fileKey";
    private static final String CARD_KEY = "PurchaseDialog.cardKey";
    private static final String PO_CARD_KEY = "PurchaseDialog.cardIdKey";
    private static final String TOP_UP_AMOUNT_KEY = "PurchaseDialog.topUpAmountKey";
    private static final String CURRENCIES_KEY = "PurchaseDialog.currenciesKey";
    private static final String AGREEMENT_CONFIRMED_KEY = "PurchaseDialog.AgreementConfirmedKey";

}
