/*
 * A plain bean for a payment the store has prepared. It carries the URL to call, the store's order
 * id, and a flag for a refused order. The ids stay null and declined stays false until they are
 * set.
 */
package com.cyvevo.bookland.models;

/**
 * A payment prepared by the store: the payment service URL to call and the store's order id.
 * Declined is set when the payment service has refused the order.
 */
public class PayOnlinePaymentData {

	private String apiUrl;

	private String orderId;

	private boolean declined;

	public PayOnlinePaymentData() {
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public boolean isDeclined() {
		return declined;
	}

	public void setDeclined(boolean declined) {
		this.declined = declined;
	}
}
