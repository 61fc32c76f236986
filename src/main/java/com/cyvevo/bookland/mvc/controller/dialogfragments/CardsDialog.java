/*
 * Collects payment details for a top-up made before a purchase. On creation, it loads the payment
 * currencies and the account's saved cards in the background. It then lists each card as a radio
 * button next to a new-card option and prefills the amount with the minimum top-up in the balance
 * currency. Continue checks the amount and, for a new card, the number. It then passes a Money and
 * either the chosen saved card or a new Card, together with the item and file, to PurchaseDialog,
 * and closes itself. The item and file travel in the arguments bundle, so they survive
 * re-creation.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.bookland.util.StringUtils;

import java.util.List;

/**
 * Picks a saved card or a new one and the top-up amount (at least the minimum top-up, and at least
 * what the balance lacks for the item), then goes on to the card variant of PurchaseDialog.
 */
public class CardsDialog extends BaseTopUpbalanceDialog {

    /**
     * showDialogForPurchase writes the argument keys and onCreate reads the same keys back.
     */
    private static final String DIALOG_TAG = "CardsDialog.tag";
    private static final String ITEM_KEY = "CardsDialog.itemKey";
    private static final String FILE_KEY = "CardsDialog.fileKey";

    private ItemShort item;
    private FileModel file;
    /**
     * Set together with currency and minimumAmount, but only when LoadCardsTask succeeds;
     * continuePurchase passes the currencies on and checks the amount against minimumAmount.
     */
    private CurrenciesResponse poCurrencies;
    private String currency;
    private double minimumAmount;
    private View progressV, errorV, contentV;
    private RadioGroup cardsRg;
    private EditText amountEt;

    public static void showDialogForPurchase(FragmentActivity context, ItemShort item, FileModel file) {
        CardsDialog dialog = new CardsDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ITEM_KEY, item);
        arguments.putParcelable(FILE_KEY, file);
        dialog.setArguments(arguments);
        FragmentUtils.showDialogSafely(context, dialog, DIALOG_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.OST_Theme_Dialog_NoActionBar_NoBackground);
        item = getArguments().getParcelable(ITEM_KEY);
        file = getArguments().getParcelable(FILE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialogfragment_cards, container, false);
        progressV = view.findViewById(R.id.bp_progress_indicator);
        errorV = view.findViewById(R.id.v_error_description);
        contentV = view.findViewById(R.id.sv_cards_content);
        cardsRg = (RadioGroup) view.findViewById(R.id.rg_cards);
        amountEt = (EditText) view.findViewById(R.id.et_top_up_amount);
        amountEt.setFilters(new InputFilter[] { new CurrencyFormatInputFilter(5, 2) });
        cardsRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The new-card fields show only while the new-card option is checked, including
                // when check() selects it after loading.
                view.findViewById(R.id.ll_new_card).setVisibility(checkedId == R.id.rb_new_card ? View.VISIBLE : View.GONE);
            }
        });
        view.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new LoadCardsTask().execute();
            }
        });
        view.findViewById(R.id.btn_cards_continue).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                continuePurchase(view);
            }
        });
        // The progress view hides the content until the cards and currencies arrive.
        new LoadCardsTask().execute();
        return view;
    }

    private void continuePurchase(View view) {
        // Empty or unparsable input stays 0, which the minimum check then rejects whenever the
        // minimum is above 0.
        double amount = 0;
        try {
            amount = Double.parseDouble(amountEt.getText().toString());
        } catch (NumberFormatException e) {
        }
        // The toast shows the minimum formatted the same way as the prefilled amount, followed by
        // the currency code.
        if (amount < minimumAmount) {
            Toast.makeText(getActivity(), getString(R.string.cards_minimum,
                    StringUtils.getCeilMoneyAmountString(minimumAmount) + " " + currency), Toast.LENGTH_LONG).show();
            return;
        }
        Money topUpMoney = new Money();
        topUpMoney.setAmount(amount);
        topUpMoney.setCurrency(currency);
        // Saved-card buttons carry their PayOnlineCardInfo as the tag; the new-card button has no
        // such tag and falls to the else branch.
        RadioButton checked = (RadioButton) view.findViewById(cardsRg.getCheckedRadioButtonId());
        if (checked.getTag() instanceof PayOnlineCardInfo) {
            PurchaseDialog.showDialog(getActivity(), poCurrencies, topUpMoney, (PayOnlineCardInfo) checked.getTag(), item, file);
        } else {
            // PurchaseDialog shows the number's last four characters.
            if (text(view, R.id.et_card_number).length() < 4) {
                Toast.makeText(getActivity(), R.string.cards_number_short, Toast.LENGTH_LONG).show();
                return;
            }
            Card card = new Card();
            // Every field is trimmed, and only the number's length is checked here.
            card.setCardNumber(text(view, R.id.et_card_number));
            card.setExpiryMonth(text(view, R.id.et_card_expiry_month));
            card.setExpiryYear(text(view, R.id.et_card_expiry_year));
            card.setCvv(text(view, R.id.et_card_cvv));
            card.setHolderName(text(view, R.id.et_card_holder));
            card.setRemember(((CheckBox) view.findViewById(R.id.cb_card_remember)).isChecked());
            PurchaseDialog.showDialog(getActivity(), poCurrencies, topUpMoney, card, item, file);
        }
        // Reached only after PurchaseDialog is shown; both validation failures return early and
        // keep this dialog open.
        dismiss();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    /**
     * Loads the saved cards and the payment currencies, then shows them with the amount to top up.
     */
    private class LoadCardsTask extends AsyncTask<Void, Void, List<PayOnlineCardInfo>> {

        private Exception e;
        private CurrenciesResponse currencies;

        @Override
        protected void onPreExecute() {
            progressV.setVisibility(View.VISIBLE);
            errorV.setVisibility(View.GONE);
            contentV.setVisibility(View.GONE);
        }

        @Override
        protected List<PayOnlineCardInfo> doInBackground(Void... params) {
            try {
                CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
                // If either call throws, the task keeps the exception and shows none of the data.
                currencies = communicationManager.getCurrencies();
                return communicationManager.getCards();
            } catch (Exception e) {
                this.e = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PayOnlineCardInfo> cards) {
            // The task can finish after the dialog's view is gone, and then no views are touched.
            if (getView() == null) {
                return;
            }
            progressV.setVisibility(View.GONE);
            if (e != null) {
                errorV.setVisibility(View.VISIBLE);
                ((TextView) errorV.findViewById(R.id.tv_load_error_description)).setText(StringUtils.getErrorMessageId(e));
                return;
            }
            poCurrencies = currencies;
            contentV.setVisibility(View.VISIBLE);
            for (int i = 0; i < cards.size(); i++) {
                RadioButton cardRb = new RadioButton(getActivity());
                // Ids start at 1, so check(1) below selects the first saved card.
                cardRb.setId(i + 1);
                cardRb.setText(cards.get(i).getLabel());
                cardRb.setTag(cards.get(i));
                // Each card is inserted at index i, which places the saved cards before the views
                // already in the group.
                cardsRg.addView(cardRb, i);
            }
            cardsRg.check(cards.isEmpty() ? R.id.rb_new_card : 1);
            // The top-up currency is always the account's balance currency, so the typed amount is
            // read in that currency.
            currency = ModelsFactory.getAccountModel().getAccountInfo().getBalance().getCurrency();
            minimumAmount = getMinimumTopUpUsercurrencyAmount(currency, item);
            // Prefilling with the minimum lets Continue go ahead unless the user lowers the
            // amount.
            amountEt.setText(StringUtils.getCeilMoneyAmountString(minimumAmount));
        }
    }
}
