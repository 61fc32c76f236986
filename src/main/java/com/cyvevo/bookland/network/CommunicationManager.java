/*
 * Builds each store request for Apache HttpClient, sends it on the calling thread, and turns the
 * answer into model objects. Catalogue calls use catalogueUri, which adds the content language,
 * and catalogueRequest, which attaches a token only when a valid one exists. Account and payment
 * calls use authorisedResponse, which first has AccountModel renew the session. Calls to the
 * payment service post to the url a prepared payment named, with no token, and parse a
 * form-encoded reply. checkedBody turns any status other than 200 into an IOException carrying the
 * server's status text.
 */
package com.cyvevo.bookland.network;

import android.content.Context;
import android.net.Uri;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.POPaymentResponse;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.models.PayOnlinePaymentData;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.parser.JSONParserAccessToken;
import com.cyvevo.bookland.network.parser.JSONParserAccountInfo;
import com.cyvevo.bookland.network.parser.JSONParserCard;
import com.cyvevo.bookland.network.parser.JSONParserCategory;
import com.cyvevo.bookland.network.parser.JSONParserCurrencies;
import com.cyvevo.bookland.network.parser.JSONParserItem;
import com.cyvevo.bookland.network.parser.JSONParserPOPD;
import com.cyvevo.bookland.network.parser.JSONParserResponseStatus;
import com.cyvevo.bookland.network.parser.JSONParserStartPage;
import com.cyvevo.bookland.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's HTTP client. Catalogue calls send the signed-in account's token when there is one;
 * account and payment calls need it and answer AccountChangedException when the account is gone or
 * its session cannot be renewed. The store's address is the system property bookland.store.url, else
 * the string resource bookland_store_url.
 */
public class CommunicationManager {

	public enum SortDirection {
		ASC, DESC
	}

	public enum SortOption {
		POPULAR, DATE
	}

	/**
	 * Outcome of a top-up. CARD_DECLINED carries the payment service's response, which tells whether
	 * a 3-D Secure authentication is wanted.
	 */
	public enum TopUpStatus {
		SUCCEED, NOT_PAID, CARD_DECLINED, PENDING, UNDEFINED;

		/**
		 * Set through setResponse; getPaymentStatus sets it to null for a declined status, so
		 * is3DSRequired is then false.
		 */
		private volatile POPaymentResponse response;

		public void setResponse(POPaymentResponse response) {
			this.response = response;
		}

		public POPaymentResponse getResponse() {
			return response;
		}

		/**
		 * False whenever no response is set.
		 */
		public boolean is3DSRequired() {
			return response != null && response.is3DSAuthRequired();
		}
	}

	/**
	 * System property read on every request; see getBaseUrl.
	 */
	public static final String BASE_URL_PROPERTY = "bookland.store.url";

	/**
	 * Where the 3-D Secure page sends the browser when it is done; Handler3DSActivity catches the
	 * scheme.
	 */
	private static final String TERM_URL_3DS = "bookland://3ds-complete";

	private final Context context;

	private final NetworkManager networkManager;

	public CommunicationManager(Context context, NetworkManager networkManager) {
		this.context = context;
		this.networkManager = networkManager;
	}

	/**
	 * Read on every request, so setting the system property takes effect from the next call. A
	 * value StringUtils.isBlank rejects falls back to the string resource.
	 */
	private String getBaseUrl() {
		String url = System.getProperty(BASE_URL_PROPERTY);
		if (StringUtils.isBlank(url)) {
			url = context.getString(R.string.bookland_store_url);
		}
		return url;
	}

	public StartPage getStartPage(int picWidth, int picHeight) throws IOException, JSONException, InterruptedException {
		// Example: picWidth 200 gives base/startpage?lang=<content
		// language>&pic_width=200&pic_height=200; lang comes first because catalogueUri adds it.
		Uri.Builder uri = catalogueUri("/startpage").appendQueryParameter("pic_width", String.valueOf(picWidth))
				.appendQueryParameter("pic_height", String.valueOf(picHeight));
		return new JSONParserStartPage().getObject(catalogueRequest(new HttpGet(uri.build().toString())));
	}

	public Category getCategory(String path, SortOption sortOption, SortDirection sortDirection, int limit, int offset,
			int picWidth, int picHeight) throws IOException, JSONException, InterruptedException {
		// path is appended to the base url unencoded, unlike item ids. Locale.US keeps the
		// lowercasing independent of the device locale. Example: POPULAR, DESC, limit 50, offset
		// 100 gives sort=popular&direction=desc&limit=50&offset=100, the third pack.
		Uri.Builder uri = catalogueUri(path).appendQueryParameter("sort", sortOption.name().toLowerCase(Locale.US))
				.appendQueryParameter("direction", sortDirection.name().toLowerCase(Locale.US))
				.appendQueryParameter("limit", String.valueOf(limit))
				.appendQueryParameter("offset", String.valueOf(offset))
				.appendQueryParameter("pic_width", String.valueOf(picWidth))
				.appendQueryParameter("pic_height", String.valueOf(picHeight));
		return new JSONParserCategory().getObject(catalogueRequest(new HttpGet(uri.build().toString())));
	}

	/**
	 * The store's categories; each one's path lists its books through getCategory.
	 */
	public List<Category> getCategories() throws IOException, JSONException, InterruptedException {
		return new JSONParserCategory().getList(catalogueRequest(new HttpGet(catalogueUri("/categories").build().toString())));
	}

	public Item getItem(String itemId) throws IOException, JSONException, InterruptedException {
		// The id is percent-encoded so it stays within one path segment.
		Uri.Builder uri = catalogueUri("/items/" + Uri.encode(itemId));
		return new JSONParserItem().getObject(catalogueRequest(new HttpGet(uri.build().toString())));
	}

	public HttpResponse getDirectDownloadResponse(String url) throws IOException {
		// Sent with no token and no status check; the caller gets the raw response whatever its
		// status.
		return execute(new HttpGet(url), null);
	}

	/**
	 * Signs in with email and password. A refusal comes back as the server's status text, which
	 * AuthorizationResponse turns into a status code.
	 */
	public AuthorizationResponse authorize(String email, String password) throws IOException, JSONException,
			InterruptedException {
		HttpPost post = new HttpPost(getBaseUrl() + "/auth/token");
		// The email is sent under the form key username.
		post.setEntity(form("username", email, "password", password));
		// Sent without a token, since this call is how one is obtained.
		HttpResponse response = execute(post, null);
		String body = NetworkManager.getStringFromResponse(response);
		AuthorizationResponse result = new AuthorizationResponse();
		// Only 200 yields a token. Any other status is not thrown; it is returned as status text
		// for the caller to act on.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			result.setAccessToken(new JSONParserAccessToken().getObject(body));
		} else {
			result.setStatusDescription(statusText(body, response));
		}
		return result;
	}

	public AccountInfo getAccountInfo() throws IOException, JSONException, AccountModel.AccountChangedException,
			InterruptedException {
		return new JSONParserAccountInfo().getObject(authorisedRequest(new HttpGet(getBaseUrl() + "/account")));
	}

	/**
	 * The account info for a token just granted, before the account is the signed-in one.
	 */
	public AccountInfo getAccountInfo(AccessToken token) throws IOException, JSONException, InterruptedException {
		// The new token is attached directly instead of through sessionToken, because the account
		// model does not hold it yet.
		HttpResponse response = execute(new HttpGet(getBaseUrl() + "/account"), token);
		return new JSONParserAccountInfo().getObject(checkedBody(response));
	}

	/**
	 * The payment cards the account has saved.
	 */
	public List<PayOnlineCardInfo> getCards() throws IOException, JSONException, AccountModel.AccountChangedException,
			InterruptedException {
		return new JSONParserCard().getList(authorisedRequest(new HttpGet(getBaseUrl() + "/account/cards")));
	}

	public CurrenciesResponse getCurrencies() throws IOException, JSONException, AccountModel.AccountChangedException,
			InterruptedException {
		return new JSONParserCurrencies().getObject(authorisedRequest(new HttpGet(getBaseUrl() + "/payments/currencies")));
	}

	/**
	 * Buys one file of an item from the account's balance. Returns the item as now owned (its files
	 * carry their download urls), or null when the store did not take the payment.
	 */
	public Item purchase(String itemId, long fileId) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		HttpPost post = new HttpPost(getBaseUrl() + "/items/" + Uri.encode(itemId) + "/purchase");
		post.setEntity(form("file_id", String.valueOf(fileId)));
		// The raw response is used so a 402 can be seen before checkedBody would throw on it.
		HttpResponse response = authorisedResponse(post);
		// 402 is the one refusal returned as null; any other status other than 200 still throws in
		// checkedBody.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PAYMENT_REQUIRED) {
			return null;
		}
		return new JSONParserItem().getObject(checkedBody(response));
	}

	public HttpResponse getAuthDownloadResponse(String url) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		return authorisedResponse(new HttpGet(url));
	}

	public PayOnlinePaymentData preparePayment(Money amount, boolean rememberCard) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		// The two overloads differ only in the last pair: remember_card for a new card,
		// rebill_card_id for a saved one. The amount is rounded by amountString.
		return preparePayment(form("amount", amountString(amount), "currency", amount.getCurrency(), "remember_card",
				String.valueOf(rememberCard)));
	}

	public PayOnlinePaymentData preparePayment(Money amount, long rebillCardId) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		return preparePayment(form("amount", amountString(amount), "currency", amount.getCurrency(), "rebill_card_id",
				String.valueOf(rebillCardId)));
	}

	private PayOnlinePaymentData preparePayment(UrlEncodedFormEntity entity) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		HttpPost post = new HttpPost(getBaseUrl() + "/payments");
		post.setEntity(entity);
		return new JSONParserPOPD().getObject(authorisedRequest(post));
	}

	/**
	 * Pays a prepared payment with a new card at the payment service.
	 */
	public POPaymentResponse authCard(Card card, String apiUrl) throws IOException, JSONException, InterruptedException {
		HttpPost post = new HttpPost(apiUrl);
		// Card details go only to the apiUrl of the prepared payment, never to the store's base
		// url, and no account token is sent with them.
		post.setEntity(form("card_number", card.getCardNumber(), "card_holder", card.getHolderName(), "exp_month",
				card.getExpiryMonth(), "exp_year", card.getExpiryYear(), "cvv",
				card.getCvv()));
		return paymentResponse(post);
	}

	/**
	 * Pays a prepared payment with the saved card it names.
	 */
	public POPaymentResponse rebill(String apiUrl) throws IOException, JSONException, InterruptedException {
		return paymentResponse(new HttpPost(apiUrl));
	}

	/**
	 * Completes a payment after its 3-D Secure authentication.
	 */
	public POPaymentResponse execute3DSTopUp(String apiUrl) throws IOException, InterruptedException, JSONException {
		return paymentResponse(new HttpPost(apiUrl));
	}

	public TopUpStatus getPaymentStatus(String orderId) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		// paid maps to SUCCEED, not_paid to NOT_PAID, pending to PENDING and declined to
		// CARD_DECLINED; any other string gives UNDEFINED. A missing status key makes getString
		// throw JSONException.
		JSONObject jo = new JSONObject(authorisedRequest(new HttpGet(getBaseUrl() + "/payments/" + Uri.encode(orderId))));
		String status = jo.getString("status");
		if ("paid".equals(status)) {
			return TopUpStatus.SUCCEED;
		} else if ("not_paid".equals(status)) {
			return TopUpStatus.NOT_PAID;
		} else if ("pending".equals(status)) {
			return TopUpStatus.PENDING;
		} else if ("declined".equals(status)) {
			TopUpStatus declined = TopUpStatus.CARD_DECLINED;
			// No payment-service response exists on this path, so the response is cleared and
			// is3DSRequired reads false.
			declined.setResponse(null);
			return declined;
		}
		return TopUpStatus.UNDEFINED;
	}

	/**
	 * After the 3-D Secure page: the payment url to complete the order with, no url while the bank
	 * has not answered yet, or declined.
	 */
	public PayOnlinePaymentData get3DSAuthCompletionUrl(String orderId) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		JSONObject jo = new JSONObject(authorisedRequest(new HttpGet(getBaseUrl() + "/payments/" + Uri.encode(orderId)
				+ "/3ds")));
		PayOnlinePaymentData data = new PayOnlinePaymentData();
		// isNull is true for both a missing key and a JSON null, so either gives a null url. A
		// missing declined flag counts as false.
		data.setApiUrl(jo.isNull("api_url") ? null : jo.getString("api_url"));
		data.setDeclined(jo.optBoolean("declined", false));
		return data;
	}

	/**
	 * The bank's 3-D Secure page for a payment that asked for it, returning to bookland: when done.
	 */
	public String get3DSAuthUrl(TopUpStatus status) {
		// The status must carry a response, as one set from a payment-service reply does. PaReq,
		// MD and TermUrl are added as query parameters to its ACS url.
		POPaymentResponse response = status.getResponse();
		return Uri.parse(response.getAcsUrl()).buildUpon().appendQueryParameter("PaReq", response.getpAReq())
				.appendQueryParameter("MD", response.getpD()).appendQueryParameter("TermUrl", TERM_URL_3DS).build()
				.toString();
	}

	private Uri.Builder catalogueUri(String path) {
		// Every catalogue url starts with lang set to the current content language, so a language
		// change produces different urls.
		return Uri.parse(getBaseUrl() + path).buildUpon().appendQueryParameter("lang",
				ModelsFactory.getContentSettingsModel().getContentLanguage());
	}

	private HttpResponse execute(HttpUriRequest request, AccessToken token) throws IOException {
		// Checked before every request, so being offline surfaces as an IOException without any
		// connection attempt.
		if (!networkManager.isInternetAvailable()) {
			throw new IOException("no internet");
		}
		if (token != null) {
			request.setHeader("Authorization", "Bearer " + token.getToken());
		}
		// A new DefaultHttpClient with default settings is created for each call.
		return new DefaultHttpClient().execute(request);
	}

	/**
	 * The signed-in account's token, or null when nobody is signed in or the session can't be
	 * renewed; the catalogue then answers as for a guest.
	 */
	private AccessToken optionalToken() {
		try {
			AccountModel accountModel = ModelsFactory.getAccountModel();
			// A token that is present but not valid is not renewed here; the request simply goes
			// without one.
			if (accountModel.isLogged()) {
				AccessToken token = accountModel.getAccessToken();
				if (token != null && token.isValid()) {
					return token;
				}
			}
		} catch (IllegalStateException e) {
			// signed out meanwhile
		}
		return null;
	}

	private String catalogueRequest(HttpUriRequest request) throws IOException, InterruptedException {
		return checkedBody(execute(request, optionalToken()));
	}

	private AccessToken sessionToken() throws IOException, JSONException, AccountModel.AccountChangedException,
			InterruptedException {
		AccountModel accountModel = ModelsFactory.getAccountModel();
		try {
			// The session is renewed before the token is read, so the header carries the current
			// token. An IllegalStateException becomes AccountChangedException, the signal that the
			// account is gone.
			accountModel.validateSessionIfNeeded();
			return accountModel.getAccessToken();
		} catch (IllegalStateException e) {
			throw new AccountModel.AccountChangedException();
		}
	}

	/**
	 * Sends the request with the account's token.
	 */
	private HttpResponse authorisedResponse(HttpUriRequest request) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		return execute(request, sessionToken());
	}

	private String authorisedRequest(HttpUriRequest request) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		return checkedBody(authorisedResponse(request));
	}

	private String checkedBody(HttpResponse response) throws IOException, InterruptedException {
		// The body is read before the status check so the error message can include the server's
		// status text. Example: a 404 gives "server error 404: " followed by that text.
		String body = NetworkManager.getStringFromResponse(response);
		int code = response.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK) {
			throw new IOException("server error " + code + ": " + statusText(body, response));
		}
		return body;
	}

	private POPaymentResponse paymentResponse(HttpPost post) throws IOException, JSONException, InterruptedException {
		String body = checkedBody(execute(post, null));
		// The payment service answers with form-style parameters rather than JSON; getParamsMap
		// turns them into the map POPaymentResponse reads.
		return new POPaymentResponse(StringUtils.getParamsMap(body, true));
	}

	private static String statusText(String body, HttpResponse response) {
		try {
			// Falls back to the HTTP reason phrase when the body is not in the JSON status shape.
			return new JSONParserResponseStatus().getObject(body).getStatusText();
		} catch (JSONException e) {
			return response.getStatusLine().getReasonPhrase();
		}
	}

	private static String amountString(Money amount) {
		return StringUtils.getRoundedMoneyAmountString(amount.getAmount());
	}

	private static UrlEncodedFormEntity form(String... keysAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Arguments are read as key-value pairs, and a trailing key without a value is dropped.
		// Example: ("a", "1", "b") gives only a=1.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		try {
			return new UrlEncodedFormEntity(pairs, StringUtils.UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
