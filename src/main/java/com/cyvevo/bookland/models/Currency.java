/*
 * An immutable pair of a currency id and its exchange rate, both set only in the constructor.
 */
package com.cyvevo.bookland.models;

/**
 * A currency the payment service takes, with its exchange rate against the store's base
 * currency.
 */
public class Currency {

	private String id;

	private double exchangeRate;

	public Currency(String id, double exchangeRate) {
		this.id = id;
		this.exchangeRate = exchangeRate;
	}

	public String getId() {
		return id;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}
}
