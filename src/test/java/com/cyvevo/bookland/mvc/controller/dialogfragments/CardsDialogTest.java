/*
 * Exercises topping up the balance by card when the balance is too small for a purchase.
 * PurchaseDialog leads to CardsDialog, which leads back to a card PurchaseDialog, all against the
 * running store server. One flow covers a declined card, then a 3-D Secure card passed through
 * Handler3DSActivity and the bank's confirmation. Another flow covers an account whose currency
 * can't be charged. Two plain unit tests cover BaseTopUpbalanceDialog's amount helpers and
 * CurrencyFormatInputFilter, while the helpers find dialogs by tag after idling, fill in a new
 * card and press Buy.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import static com.cyvevo.books.CoreTestSupport.idle;
import static com.cyvevo.books.CoreTestSupport.waitFor;
import static com.cyvevo.bookland.mvc.controller.ScreensTestSupport.details;
import static com.cyvevo.bookland.mvc.controller.dialogfragments.BaseTopUpbalanceDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.SpannableString;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.StoreTestSupport;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Currency;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.mvc.controller.activity.Handler3DSActivity;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class CardsDialogTest {

	/**
	 * Too little balance leads through CardsDialog (saved cards, new card, the amount the
	 * balance lacks) to the card purchase; a new card is declined; a 3-D Secure card goes through
	 * Handler3DSActivity and then the payment is not paid.
	 */
	@Test
	public void declinedCardAndThreeDSecureTopUps() throws Exception {
		StoreServer server = StoreTestSupport.start();
		StoreTestSupport.logIn("reader@example.com", "secret1");
		final FragmentActivity activity = details("b5");
		activity.findViewById(R.id.btn_book_details_do_action).performClick();
		final View purchase = dialog(activity, "PurchaseDialog.tag");
		// The continue layout appears only once the dialog has loaded the price and the balance.
		waitFor(() -> purchase.findViewById(R.id.ll_purchase_continue_layout).getVisibility() == View.VISIBLE);
		assertEquals("On your balance: 5.00 $", text(purchase, R.id.tv_account_balance));
		purchase.findViewById(R.id.btn_continue_purchase).performClick();

		// A three-digit number is too short to pass the dialog's check on Continue.
		View cards = newCard(activity, "444");
		cards.findViewById(R.id.btn_cards_continue).performClick();
		assertEquals("Enter the full card number", ShadowToast.getTextOfLatestToast());
		// The refused Continue leaves the same CardsDialog in place rather than moving on.
		assertSame(cards, dialog(activity, "CardsDialog.tag"));
		((TextView) cards.findViewById(R.id.et_card_number)).setText("5555555555554444");
		assertEquals("4111********1111", text(cards, 1));
		// The dialog fills in the amount the balance lacks as the suggested top-up.
		assertEquals("20.00", text(cards, R.id.et_top_up_amount));
		cards.findViewById(R.id.btn_cards_continue).performClick();
		View cardPurchase = dialog(activity, "PurchaseDialog.tag");
		// The card purchase dialog shows only the last four digits of the entered number.
		assertEquals("**** **** **** 4444", text(cardPurchase, R.id.tv_card_number));
		assertEquals("20.00 $ will be charged from the card", text(cardPurchase, R.id.tv_charge_card));
		buy(cardPurchase);
		// The server answers this purchase as unpaid, and the app reports it as a declined card.
		waitFor(() -> "The card was declined".equals(ShadowToast.getTextOfLatestToast()));

		// Tapping the card row returns to CardsDialog so another card can be chosen.
		cardPurchase.findViewById(R.id.ll_card_lay).performClick();
		newCard(activity, "4000000000000002").findViewById(R.id.btn_cards_continue).performClick();
		buy(dialog(activity, "PurchaseDialog.tag"));
		final Intent[] started = new Intent[1];
		// peek leaves the intent queued so the wait can look at it again on each try. The array
		// carries the intent out of the lambda, and getNextStartedActivity then takes it off the
		// queue.
		waitFor(() -> (started[0] = shadowOf(activity).peekNextStartedActivity()) != null
				&& Handler3DSActivity.class.getName().equals(started[0].getComponent().getClassName()));
		Intent auth = shadowOf(activity).getNextStartedActivity();
		Handler3DSActivity handler = Robolectric.buildActivity(Handler3DSActivity.class, auth).setup().get();
		WebView web = (WebView) handler.findViewById(R.id.web_form);
		// The WebView's last loaded URL is the bank page, and its MD and TermUrl parameters are
		// reused to confirm.
		Uri acs = Uri.parse(shadowOf(web).getLastLoadedUrl());
		// The user confirms on the bank's page, which then sends the browser to the app's scheme.
		HttpURLConnection confirm = (HttpURLConnection) new URL(server.getBaseUrl() + "/acs/confirm?MD="
				+ acs.getQueryParameter("MD") + "&TermUrl=" + acs.getQueryParameter("TermUrl")).openConnection();
		confirm.setRequestMethod("POST");
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		confirm.setInstanceFollowRedirects(false);
		assertEquals(302, confirm.getResponseCode());
		// Handing the redirect target to the WebView client plays the browser's part: the client
		// claims the URL, sets RESULT_OK and finishes.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, confirm.getHeaderField("Location")));
		assertEquals(Activity.RESULT_OK, shadowOf(handler).getResultCode());
		assertTrue(handler.isFinishing());
		// The result is passed back to the details screen by hand, and only then does the purchase
		// go on.
		shadowOf(activity).receiveResult(auth, Activity.RESULT_OK, null);
		// With billing still unpaid on the server, the payment is reported as failed even though
		// authentication succeeded.
		waitFor(() -> "The payment failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Purchase and top-up for an account whose currency can't be paid in: the price is in that currency, the
	 * top-up goes in the fallback currency, and Buy again after a decline charges the same amount.
	 */
	@Test
	public void fallbackCurrencyTopUpAfterDecline() throws Exception {
		StoreServer server = StoreTestSupport.start();
		StoreTestSupport.logIn("ivan@example.com", "secret2");
		FragmentActivity activity = details("b2");
		activity.findViewById(R.id.btn_book_details_do_action).performClick();
		final View purchase = dialog(activity, "PurchaseDialog.tag");
		waitFor(() -> purchase.findViewById(R.id.ll_purchase_continue_layout).getVisibility() == View.VISIBLE);
		purchase.findViewById(R.id.btn_continue_purchase).performClick();
		newCard(activity, "5555555555554444").findViewById(R.id.btn_cards_continue).performClick();
		View cardPurchase = dialog(activity, "PurchaseDialog.tag");
		assertEquals("353.64 руб. will be charged from the card", text(cardPurchase, R.id.tv_charge_card));
		buy(cardPurchase);
		waitFor(() -> "The card was declined".equals(ShadowToast.getTextOfLatestToast()));
		// Once the server answers paid, pressing Buy again in the same dialog succeeds.
		server.setBillingPaid(true);
		buy(cardPurchase);
		waitFor(() -> "The book was purchased".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0.91, ModelsFactory.getAccountModel().getAccountInfo().getBalance().getAmount(), 1e-9);
	}

	/** The balance's lack (cut to cents), an amount rounded up to cents, the fallback currency's amount and back, the minimum. */
	@Test
	public void topUpAmounts() {
		// A lack of 12.349 against an empty balance gives 12.34, so the lack is cut to cents, not
		// rounded.
		assertEquals(12.34, getBalanceFundsLackAmount(new Money(12.349, "USD"), new Money(0, "USD")), 1e-9);
		// A balance of 5 covers a price of 4.99, so the lack is 0 rather than negative.
		assertEquals(0, getBalanceFundsLackAmount(new Money(4.99, "USD"), new Money(5, "USD")), 0);
		// 5 minus 0.9 gives 4.1, compared with a tolerance because of binary floating point.
		assertEquals(4.1, getBalanceFundsLackAmount(new Money(5, "USD"), new Money(0.9, "USD")), 1e-9);
		// Rounding up to cents: 1.1 stays 1.10, while 1.231 becomes 1.24.
		assertEquals("1.10", StringUtils.getCeilMoneyAmountString(1.1));
		assertEquals("1.24", StringUtils.getCeilMoneyAmountString(1.231));
		List<Currency> rates = Arrays.asList(new Currency("USD", 0.5), new Currency("EUR", 2.0));
		// The third argument holds only USD, and the check reports the user's currency as missing
		// from it.
		CurrenciesResponse currencies = new CurrenciesResponse("EUR", "USD", rates.subList(0, 1), rates);
		assertFalse(currencies.isUserCurrencyInCurrenciesList());
		// With rates 0.5 and 2.0 the two currencies differ by a factor of 4, so 10 becomes 40 and
		// 40 converts back to 10.
		assertEquals(40, getFallBackCurrencyAmount(10, currencies), 1e-9);
		assertEquals(10, getUserCurrencyAmount(40, "USD", currencies), 1e-9);
		// With no currencies data the minimum for RUB comes out as 50.
		assertEquals(50, getMinimumTopUpUsercurrencyAmount("RUB", null), 0);
	}

	/** At most 5 digits (no leading 0) before the separator and 2 after; a refused edit keeps the text. */
	@Test
	public void currencyFormatInputFilter() {
		// The filter allows 5 digits before the separator and 2 after. It returns null to accept
		// an edit, or a replacement for the inserted text to refuse it.
		InputFilter filter = new CurrencyFormatInputFilter(5, 2);
		assertNull(filter.filter("12345.67", 0, 8, new SpannableString(""), 0, 0));
		assertNull(filter.filter(".5", 0, 2, new SpannableString(""), 0, 0));
		// A sixth integer digit is refused, because the empty result drops the inserted text.
		assertEquals("", filter.filter("6", 0, 1, new SpannableString("12345"), 5, 5).toString());
		// A digit after a lone 0 is refused, which keeps out leading zeros.
		assertEquals("", filter.filter("1", 0, 1, new SpannableString("0"), 1, 1).toString());
		// A third decimal is refused.
		assertEquals("", filter.filter("4", 0, 1, new SpannableString("1.23"), 4, 4).toString());
		// Replacing the 2 in 12.3 with a non-digit returns the replaced 2, so the text stays as it
		// was.
		assertEquals("2", filter.filter("x", 0, 1, new SpannableString("12.3"), 1, 2).toString());
	}

	private static View dialog(FragmentActivity activity, String tag) {
		// Pending main-thread work runs first, so fragment transactions from the last click are
		// committed before the lookup by tag.
		idle();
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Waits for CardsDialog's cards and fills in a new card. */
	private static View newCard(FragmentActivity activity, String number) throws Exception {
		final View cards = dialog(activity, "CardsDialog.tag");
		// Saved cards load first, and the new-card fields are filled only once the content is
		// shown.
		waitFor(() -> cards.findViewById(R.id.sv_cards_content).getVisibility() == View.VISIBLE);
		((RadioButton) cards.findViewById(R.id.rb_new_card)).setChecked(true);
		((TextView) cards.findViewById(R.id.et_card_number)).setText(number);
		((TextView) cards.findViewById(R.id.et_card_expiry_month)).setText("12");
		((TextView) cards.findViewById(R.id.et_card_expiry_year)).setText("30");
		((TextView) cards.findViewById(R.id.et_card_cvv)).setText("123");
		((TextView) cards.findViewById(R.id.et_card_holder)).setText("Ann Reader");
		return cards;
	}

	private static void buy(View purchase) {
		((CheckBox) purchase.findViewById(R.id.dialog_purchase_confirm_agreement_checkbox)).setChecked(true);
		purchase.findViewById(R.id.btn_buy).performClick();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
