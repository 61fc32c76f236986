/*
 * Tops up an account balance through the communication manager in two steps. First a payment is
 * prepared and charged, either with a new card or by rebilling a saved card id; then the payment
 * status is polled by order id. The public overloads differ only in how the charge is made.
 * topUpBalance3DS finishes a charge that needed 3-D Secure and feeds its response into the same
 * polling step. All paths that poll block the calling thread while they sleep.
 */
package com.cyvevo.bookland.util;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Card;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.POPaymentResponse;
import com.cyvevo.bookland.models.PayOnlinePaymentData;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.network.CommunicationManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class TopUpBalanceHelper {

	/**
	 * Card path: rebilCardId is not used here and is passed as 0.
	 */
	public static CommunicationManager.TopUpStatus topUpBalance(Money amount, Card card) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		return topUpBalance(amount, card, 0);
	}

	/**
	 * Saved-card path: the card is null, so the shared method takes the rebill branch.
	 */
	public static CommunicationManager.TopUpStatus topUpBalance(Money amount, long rebilCardId) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		return topUpBalance(amount, null, rebilCardId);
	}

	public static CommunicationManager.TopUpStatus topUpBalance3DS(String apiUrl, String orderId) throws IOException, InterruptedException, JSONException {
		CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
		POPaymentResponse paymentResponse;
		paymentResponse = communicationManager.execute3DSTopUp(apiUrl);
		return topUpBalance(paymentResponse, orderId);
	}

	/**
	 * Both branches must produce paymentData, because its order id is what the status polling
	 * queries.
	 */
	private static CommunicationManager.TopUpStatus topUpBalance(Money amount, Card card, long rebilCardId) throws IOException, JSONException,
			AccountModel.AccountChangedException, InterruptedException {
		CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
		POPaymentResponse paymentResponse;

		PayOnlinePaymentData paymentData;

		if (card != null) {
			paymentData = communicationManager.preparePayment(amount, card.isRemember());
			paymentResponse = communicationManager.authCard(card, paymentData.getApiUrl());
		} else {
			paymentData = communicationManager.preparePayment(amount, rebilCardId);
			paymentResponse = communicationManager.rebill(paymentData.getApiUrl());
		}

		return topUpBalance(paymentResponse, paymentData.getOrderId());
	}

	private static CommunicationManager.TopUpStatus topUpBalance(POPaymentResponse paymentResponse, String orderId)
			throws InterruptedException {

		CommunicationManager.TopUpStatus status;
		// Only a result of 0 leads to polling; any other result is reported as CARD_DECLINED.
		if (paymentResponse.getResult() == 0) {
			CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
			// Each attempt sleeps before querying: every 5 s for at most 300 s, so at most 60
			// queries. A failed query counts as UNDEFINED and polling continues; an interrupt
			// ends it with InterruptedException. After a timeout
			// the last status is returned.
			int waitedTime = 0;
			final int intervalSec = 5;
			final int maxWaitSec = 5 * 60;
			// poll the payment status until it is final or the wait limit is reached
			do {
				// Only SUCCEED and NOT_PAID end polling early; UNDEFINED and any other status keep
				// it going until the time limit.
				waitedTime += intervalSec;
				try {
					TimeUnit.SECONDS.sleep(intervalSec);
					status = communicationManager.getPaymentStatus(orderId);
				} catch (InterruptedException e) {
					// An interrupted top-up stops polling.
					throw e;
				} catch (Exception e) {
					OSTLogger.e("get exception while checking payment status", e);
					status = CommunicationManager.TopUpStatus.UNDEFINED;
				}
			} while (status != CommunicationManager.TopUpStatus.SUCCEED && status != CommunicationManager.TopUpStatus.NOT_PAID
					&& waitedTime < maxWaitSec);
		} else {
			status = CommunicationManager.TopUpStatus.CARD_DECLINED;
			// CARD_DECLINED is a static constant shared by every caller, so its response is
			// cleared when no 3DS step is needed; otherwise a response set by an earlier call
			// would stay attached. When 3DS is required, the order id is stored in the response so
			// the caller has it for topUpBalance3DS.
			if (paymentResponse.is3DSAuthRequired()) {
				paymentResponse.setOrderId(orderId);
				status.setResponse(paymentResponse);
			} else {
				status.setResponse(null);
			}
		}
		return status;
	}
}
