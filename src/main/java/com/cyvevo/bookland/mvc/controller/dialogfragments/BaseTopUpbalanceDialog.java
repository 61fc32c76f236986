/*
 * Runs a balance top-up in a background task while a progress dialog is shown, then turns the
 * outcome into a toast, an error dialog or a 3DS step. A subclass calls topUpBalance. The task
 * sets waitingTopUp, converts the amount to the fallback currency if needed, charges the card and
 * refreshes the balance or fetches a 3DS URL, then hands a TopUpResult to onTopUpComplete. For
 * 3DS, Handler3DSActivity is opened, and a RESULT_OK in onActivityResult starts a second task that
 * polls the saved order id. The task sits in a static field so it outlives recreation: onStop
 * detaches the dialog and onStart reattaches it, while saved state carries the flags, order id,
 * money and currencies.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Currency;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlinePaymentData;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.controller.activity.Handler3DSActivity;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.bookland.util.TopUpBalanceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseTopUpbalanceDialog extends DialogFragment implements TopUpCompletionListener {

    private static final String LOG_TAG = BaseTopUpbalanceDialog.class.getSimpleName();

    private static final String WAITING_TOP_UP_KEY = "AddCardDialog.waitnigTopUp";

    private static final String WAITING_3DS_KEY = "AddCardDialog.waitnig3DS";

    private static final String START_BROWSER_TIME_KEY = "AddCardDialog.startBrowserTime";

    private static final String ORDER_3DS_ID_KEY = "AddCardDialog.order3DSKey";

    private static final String TOP_UP_MONEY_KEY = "AddCardDialog.topUpMoneyKey";

    private static final String TOP_UP_CURRENCIES_KEY = "AddCardDialog.topUpCurrenciesKey";

    /**
     * Static so a dialog rebuilt after a configuration change can find the running task. Each
     * topUpBalance or 3DS confirmation replaces it, so only the newest task is reachable.
     */
    private static TopUpBalanceTask topUpTask;

    /**
     * Set true in onPreExecute and false in onPostExecute, and saved, so that onStart after
     * recreation knows a result is still owed.
     */
    private boolean waitingTopUp = false;

    /**
     * Set true once the 3DS activity is launched, and saved and restored with the other fields.
     */
    private boolean waiting3DSAuth = false;

    /**
     * Request code that onActivityResult matches to recognise the return from Handler3DSActivity.
     */
    private static final int AUTH_3DS_REQUEST = 7436;

    /**
     * Order id of a card decline that needs 3DS, kept so the polling task can be built after the
     * browser returns.
     */
    private String orderId3DS = null;

    private Money topUpMoney = null;

    private CurrenciesResponse topUpCurrencies = null;

    /**
     * Wall-clock millis when the 3DS activity was started; saved and restored across recreation.
     */
    private long startBrowserTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh create the fields keep their defaults; otherwise they are restored from the
        // keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            waitingTopUp = savedInstanceState.getBoolean(WAITING_TOP_UP_KEY);
            waiting3DSAuth = savedInstanceState.getBoolean(WAITING_3DS_KEY);
            startBrowserTime = savedInstanceState.getLong(START_BROWSER_TIME_KEY);
            orderId3DS = savedInstanceState.getString(ORDER_3DS_ID_KEY);
            topUpMoney = savedInstanceState.getParcelable(TOP_UP_MONEY_KEY);
            topUpCurrencies = savedInstanceState.getParcelable(TOP_UP_CURRENCIES_KEY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (waitingTopUp) {
            // A null task with waitingTopUp set means the static reference was lost, for example
            // with the process, so no result can arrive; the else branch hides the progress and
            // closes the dialog.
            if (topUpTask != null) {
                topUpTask.setDialog(this);
                // If the task finished while detached, its onPostExecute saw a null dialog and did
                // nothing, so it is called again here to deliver the result. The argument is
                // ignored.
                if (topUpTask.getStatus() == AsyncTask.Status.FINISHED) {
                    topUpTask.onPostExecute(null);
                }
            } else {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                dismiss();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (topUpTask != null) {
            // Detaching stops the task from touching a stopped dialog; the result waits for the
            // next onStart.
            topUpTask.setDialog(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(WAITING_TOP_UP_KEY, waitingTopUp);
        outState.putBoolean(WAITING_3DS_KEY, waiting3DSAuth);
        outState.putLong(START_BROWSER_TIME_KEY, startBrowserTime);
        outState.putString(ORDER_3DS_ID_KEY, orderId3DS);
        outState.putParcelable(TOP_UP_MONEY_KEY, topUpMoney);
        outState.putParcelable(TOP_UP_CURRENCIES_KEY, topUpCurrencies);
    }

    /**
     * Charges a card object; the id 0 tells the task to use the object.
     */
    protected void topUpBalance(Money amount, Card card, CurrenciesResponse poCurrencies) {
        topUpBalance(amount, card, 0, poCurrencies);
    }

    /**
     * Charges a stored card by id; a null card makes the task fall back to the id.
     */
    protected void topUpBalance(Money amount, long cardId, CurrenciesResponse poCurrencies) {
        topUpBalance(amount, null, cardId, poCurrencies);
    }

    /**
     * The task copies the amount, so later currency conversion does not alter the caller's Money.
     */
    private void topUpBalance(Money amount, Card card, long cardId, CurrenciesResponse poCurrencies) {
        topUpTask = new TopUpBalanceTask(amount, card, cardId, this, poCurrencies);
        topUpTask.execute();
    }

    protected static class TopUpBalanceTask extends AsyncTask<Void, Void, Void> {
        private final Money topUpMoney;
        private final Card card;
        private Money accountMoney;
        private CommunicationManager.TopUpStatus status;
        private BaseTopUpbalanceDialog dialog;
        private Exception e;
        private final CurrenciesResponse poCurrencies;
        private final long cardId;
        private String orderId;
        private String auth3DSUrl;

        private TopUpBalanceTask(Money amount, Card card, long cardId, BaseTopUpbalanceDialog dialog, CurrenciesResponse poCurrencies) {
            topUpMoney = new Money(amount.getAmount(), amount.getCurrency());
            this.card = card;
            this.dialog = dialog;
            this.poCurrencies = poCurrencies;
            this.cardId = cardId;
            this.orderId = null;
        }

        /**
         * Builds a task that only checks 3DS completion for an existing order and has no card.
         */
        private TopUpBalanceTask(String orderId3DS, Money topUpMoney, CurrenciesResponse poCurrencies, BaseTopUpbalanceDialog dialog) {
            // Takes the Money reference as given; this path skips the currency conversion in
            // doInBackground.
            this.topUpMoney = topUpMoney;
            this.card = null;
            this.dialog = dialog;
            this.poCurrencies = poCurrencies;
            this.cardId = 0;
            this.orderId = orderId3DS;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before any background work, so a recreation during the request
            // already sees it.
            dialog.waitingTopUp = true;
            ((BaseActivity) dialog.getActivity()).showProgressDialog(
                    dialog.getString(R.string.progress_pending_transaction), false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A non-null order id marks the polling task built after a 3DS confirmation.
                if (orderId != null) {
                    PayOnlinePaymentData paymentData = null;
                    long startTime = System.currentTimeMillis();
                    long timeChecking = 0;
                    // Poll the 3DS completion status for up to 14 seconds
                    do {
                        try {
                            paymentData = ManagersFactory.getCommunicationManager().get3DSAuthCompletionUrl(orderId);
                        } catch (Exception e) {
                            OSTLogger.e("get exception while checking 3DS status", e);
                        }
                        timeChecking = System.currentTimeMillis() - startTime;
                    } while ((paymentData == null || (paymentData.getApiUrl() == null && !paymentData.isDeclined())) && timeChecking < 14000);
                    if (paymentData != null && paymentData.getApiUrl() != null) {
                        status = TopUpBalanceHelper.topUpBalance3DS(paymentData.getApiUrl(), orderId);
                    } else {
                        status = CommunicationManager.TopUpStatus.NOT_PAID;
                    }
                } else {
                    // When the user's currency cannot be charged, the amount is converted to the
                    // fallback currency. Math.ceil rounds up to whole cents, so a converted 10.123
                    // becomes 10.13.
                    if (!poCurrencies.isUserCurrencyInCurrenciesList()) {
                        double amount = getFallBackCurrencyAmount(topUpMoney.getAmount(), poCurrencies);
                        amount = Math.ceil(amount * 100) / 100;
                        // This changes the task's copy, so the result reports the amount in the
                        // fallback currency and the caller's amount stays as it was for a retry.
                        topUpMoney.setAmount(amount);
                        topUpMoney.setCurrency(poCurrencies.getFallbackCurrency());
                    }

                    // A card object wins over an id. With neither, the status stays null and only
                    // the exception is reported.
                    if (card != null) {
                        status = TopUpBalanceHelper.topUpBalance(topUpMoney, card);
                    } else if (cardId != 0) {
                        status = TopUpBalanceHelper.topUpBalance(topUpMoney, cardId);
                    } else {
                        e = new IllegalArgumentException();
                    }
                }
                // After success the account is refreshed. An AccountChangedException leaves the
                // balance null, so the success message omits it. Any other failure adds the
                // amount, converted back to the user currency, to the cached balance and stores
                // that instead. An exception inside this fallback reaches the outer catch.
                if (status == CommunicationManager.TopUpStatus.SUCCEED) {
                    try {
                        ModelsFactory.getAccountModel().updateAccountInfo();
                        accountMoney = ModelsFactory.getAccountModel().getAccountInfo().getBalance();
                    } catch (AccountModel.AccountChangedException e) {
                        accountMoney = null;
                    } catch (Exception e) {
                        accountMoney = ModelsFactory.getAccountModel().getAccountInfo().getBalance();
                        double topUpAmount = getUserCurrencyAmount(topUpMoney.getAmount(), topUpMoney.getCurrency(), poCurrencies);
                        accountMoney.setAmount(accountMoney.getAmount() + topUpAmount);
                        ModelsFactory.getAccountModel().updateAccountBalance(accountMoney);
                    }
                } else if ((status == CommunicationManager.TopUpStatus.CARD_DECLINED && status.is3DSRequired())) {
                    CommunicationManager communicationmanager = ManagersFactory.getCommunicationManager();
                    auth3DSUrl = communicationmanager.get3DSAuthUrl(status);
                    orderId = status.getResponse().getOrderId();
                }
            } catch (Exception e) {
                OSTLogger.e("Can not top up balance", e);
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void r) {
            // With no dialog attached the result is dropped here and delivered later by onStart
            // once the task is finished.
            if (dialog != null) {
                dialog.waitingTopUp = false;
                ((BaseActivity) dialog.getActivity()).dismissProgressDialog();
                TopUpResult result = new TopUpResult();
                result.setException(e);
                result.setStatus(status);
                result.setAccountBalance(accountMoney);
                result.setTopUpMoney(topUpMoney);
                result.setPoCurrencies(poCurrencies);
                result.setAuth3DSUrl(auth3DSUrl);
                result.setOrderId(orderId);
                dialog.onTopUpComplete(result);
            }
        }

        private void setDialog(BaseTopUpbalanceDialog dialog) {
            this.dialog = dialog;
        }
    }

    protected static double getBalanceFundsLackAmount(Money itemPrice, Money accountBalance) {
        // The double difference only decides the zero case; equal amounts give 0.
        double difference = itemPrice.getAmount() - accountBalance.getAmount();
        if (difference < 0) {
            return 0;
        }
        // Subtracted again in decimal, as in doubles (5.00 - 0.90) * 100 gives 409.99..., a cent
        // short. Truncates to two decimals toward zero: 12.349 becomes 12.34. A balance above the
        // price gives 0.
        return BigDecimal.valueOf(itemPrice.getAmount()).subtract(BigDecimal.valueOf(accountBalance.getAmount()))
                .setScale(2, RoundingMode.DOWN).doubleValue();
    }

    /**
     * Multiplies by the user rate over the fallback rate: 100 with a user rate of 0.5 and a
     * fallback rate of 2 gives 25.
     */
    protected static double getFallBackCurrencyAmount(double userCurrencyAmount, CurrenciesResponse poCurrencies) {
        Currency fallbackCurrency = poCurrencies.getFallbackCurrencyModel();
        Currency userCurrency = poCurrencies.getUserCurrency();
        double index = userCurrency.getExchangeRate() / fallbackCurrency.getExchangeRate();
        return userCurrencyAmount * index;
    }

    /**
     * Starts from the currency's minimum top-up and, when an item is given, raises it to the
     * balance shortfall. With a minimum of 10, a price of 25 and a balance of 8, the lack is 17,
     * so 17 is returned.
     */
    protected static double getMinimumTopUpUsercurrencyAmount(String userCurrencyId, ItemShort item) {
        double topUpAmount = CurrencyUtils.getMinimumTopUpUsercurrencyAmount(userCurrencyId);
        if (item != null) {
            Money accountBalance = ModelsFactory.getAccountModel().getAccountInfo().getBalance();
            double balanceLack = getBalanceFundsLackAmount(item.getPrice(), accountBalance);
            if (topUpAmount < balanceLack) {
                topUpAmount = balanceLack;
            }
        }

        return topUpAmount;
    }

    /**
     * The factor is 1 when the id is already the user currency; otherwise it is the currency's
     * rate over the user rate. A rate of 2 against a user rate of 0.5 turns 3 into 12.
     */
    protected static double getUserCurrencyAmount(double currencyAmount, String currencyId, CurrenciesResponse poCurrencies) {
        Currency currency = poCurrencies.getCurrencyById(currencyId);
        Currency userCurrency = poCurrencies.getUserCurrency();
        double index = 1;
        if (!currency.getId().equals(userCurrency.getId())) {
            index = currency.getExchangeRate() / userCurrency.getExchangeRate();
        }
        return currencyAmount * index;
    }

    @Override
    public void onTopUpComplete(TopUpResult result) {
        // An exception takes priority over the status, which may be null in that case.
        if (result.getException() != null) {
            ((BaseActivity) getActivity()).showErrorDialog(result.getException());
            dismiss();
        } else {
            CommunicationManager.TopUpStatus status = result.getStatus();
            String message = "";
            switch (status) {
                case CARD_DECLINED:
                    // Without the 3DS flag a decline falls through to the plain card-declined
                    // message.
                    if (status.is3DSRequired()) {
                        // Return early and keep the dialog open. The saved order id, money and
                        // currencies let onActivityResult start the polling task, even after
                        // recreation.
                        Handler3DSActivity.startForResult(this, AUTH_3DS_REQUEST, Uri.parse(result.getAuth3DSUrl()));
                        waiting3DSAuth = true;
                        startBrowserTime = System.currentTimeMillis();
                        orderId3DS = result.getOrderId();
                        topUpMoney = result.getTopUpMoney();
                        topUpCurrencies = result.getPoCurrencies();
                        return;
                    }

                    message = getString(R.string.error_card_declined);
                    break;
                case NOT_PAID:
                    message = getString(R.string.error_transaction_failed);
                    break;
                case PENDING:
                // PENDING and UNDEFINED share a message, since the payment may still go through.
                case UNDEFINED:
                    message = getString(R.string.error_transaction_status_undefined);
                    break;
                case SUCCEED:
                    Money topUpMoney = result.getTopUpMoney();
                    String topUpMoneyStr = StringUtils.getRoundedMoneyAmountString(topUpMoney.getAmount()) + " " + topUpMoney.getCurrency();
                    String balanceAmountStr = "";
                    Money accountMoney = result.getAccountBalance();
                    if (accountMoney != null) {
                        balanceAmountStr = getString(R.string.your_balance, (accountMoney.getAmount() + " " + accountMoney.getCurrency()));
                    }
                    message = String.format(getString(R.string.transaction_successfull),
                            topUpMoneyStr, balanceAmountStr);
                    break;
                // Any other status leaves the message empty, so no toast is shown.
                default:
                    break;
            }
            if (!StringUtils.isEmpty(message)) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // Only success closes the dialog; failures keep it open so the user can try again.
            if (status == CommunicationManager.TopUpStatus.SUCCEED) {
                dismiss();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AUTH_3DS_REQUEST:
                // RESULT_OK starts the polling task from the saved order id, money and currencies.
                // Any other result shows a cancel toast and leaves the dialog open.
                if (resultCode == Activity.RESULT_OK) {
                    topUpTask = new TopUpBalanceTask(orderId3DS, topUpMoney, topUpCurrencies, this);
                    topUpTask.execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.dialog_purch_top_up_cancled), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Accepts an edit only if the whole resulting text is a partial or complete amount with
     * limited digits before and after the separator.
     */
    protected static class CurrencyFormatInputFilter implements InputFilter {
        private int maxSymbolsBeforeDecimal;
        private int maxSymbolsAfterDecimal;
        /**
         * Read once per filter. It is escaped with a backslash in the pattern, so a separator such
         * as '.' matches only itself.
         */
        private String decimalMonetarySeparator = "" + new DecimalFormatSymbols(new Locale("en-US")).getMonetaryDecimalSeparator();

        public CurrencyFormatInputFilter(int maxSymbolsBeforeDecimal, int maxSymbolsAfterDecimal) {
            this.maxSymbolsBeforeDecimal = maxSymbolsBeforeDecimal;
            this.maxSymbolsAfterDecimal = maxSymbolsAfterDecimal;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Builds the text as it would read after the edit: the kept start of dest, the new
            // source, then the kept end of dest.
            String result = dest.subSequence(0, dstart)
                    + source.toString()
                    + dest.subSequence(dend, dest.length());

            // The integer part is either a single 0 or a non-zero digit followed by up to max-1
            // digits, and is optional. It may be followed by the separator and up to the allowed
            // fraction digits. With limits 5 and 2, "12345.67", "0.5", "." and "" pass while "012"
            // and "1.234" fail. A before-limit below 1 gives a negative quantifier and an invalid
            // pattern.
            Pattern mPattern = Pattern.compile("(0|[1-9]{1}[0-9]{0," + (maxSymbolsBeforeDecimal - 1) + "})?(\\"
                    + decimalMonetarySeparator + "[0-9]{0," + maxSymbolsAfterDecimal + "})?");
            Matcher matcher = mPattern.matcher(result);

            // Returning the replaced span of dest undoes the edit: for a deletion it puts the
            // removed text back, and for an insertion it gives an empty span. A null return
            // accepts the source unchanged.
            if (!matcher.matches()) {
                return dest.subSequence(dstart, dend);
            } else {
                return null;
            }
        }
    }
}
