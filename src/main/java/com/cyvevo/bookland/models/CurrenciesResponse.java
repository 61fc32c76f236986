/*
 * Decides which currency a top-up uses. currencies lists the currencies that can be paid in, and
 * rates gives the exchange rate of every currency named. Lookups by id always search rates.
 * isUserCurrencyInCurrenciesList tests the payable list, while getUserCurrency and
 * getFallbackCurrencyModel return the rate entries. The object parcels as the two ids followed by
 * both lists, each written as a count and then id-rate pairs.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The currencies a top-up can be paid in, the account's own currency and the fallback currency
 * used when the account's currency is not among them.
 */
public class CurrenciesResponse implements Parcelable {

	private String userCurrency;

	private String fallbackCurrency;

	private List<Currency> currencies;

	/**
	 * Rates of every currency named here, also of a user currency that cannot be paid in.
	 */
	private List<Currency> rates;

	public CurrenciesResponse(String userCurrency, String fallbackCurrency, List<Currency> currencies, List<Currency> rates) {
		this.userCurrency = userCurrency;
		this.fallbackCurrency = fallbackCurrency;
		this.currencies = currencies;
		this.rates = rates;
	}

	public boolean isUserCurrencyInCurrenciesList() {
		for (Currency currency : currencies) {
			// For example, a user currency found in rates but not in currencies gives false here,
			// while getUserCurrency still returns its rate.
			if (currency.getId().equals(userCurrency)) {
				return true;
			}
		}
		return false;
	}

	public String getFallbackCurrency() {
		return fallbackCurrency;
	}

	public Currency getFallbackCurrencyModel() {
		return getCurrencyById(fallbackCurrency);
	}

	public Currency getUserCurrency() {
		return getCurrencyById(userCurrency);
	}

	public Currency getCurrencyById(String id) {
		for (Currency currency : rates) {
			// Returns the first match, or null when the id is not in rates.
			if (currency.getId().equals(id)) {
				return currency;
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userCurrency);
		dest.writeString(fallbackCurrency);
		writeCurrencies(dest, currencies);
		writeCurrencies(dest, rates);
	}

	private static void writeCurrencies(Parcel dest, List<Currency> list) {
		// Each list is written as its size, then one id and one rate per currency, the shape
		// readCurrencies reads back.
		dest.writeInt(list.size());
		for (Currency currency : list) {
			dest.writeString(currency.getId());
			dest.writeDouble(currency.getExchangeRate());
		}
	}

	private static List<Currency> readCurrencies(Parcel in) {
		int size = in.readInt();
		List<Currency> list = new ArrayList<Currency>(size);
		for (int i = 0; i < size; i++) {
			list.add(new Currency(in.readString(), in.readDouble()));
		}
		return list;
	}

	private CurrenciesResponse(Parcel in) {
		userCurrency = in.readString();
		fallbackCurrency = in.readString();
		// currencies is read before rates because writeToParcel writes them in that order.
		currencies = readCurrencies(in);
		rates = readCurrencies(in);
	}

	public static final Parcelable.Creator<CurrenciesResponse> CREATOR = new Parcelable.Creator<CurrenciesResponse>() {
		public CurrenciesResponse createFromParcel(Parcel in) {
			return new CurrenciesResponse(in);
		}

		public CurrenciesResponse[] newArray(int size) {
			return new CurrenciesResponse[size];
		}
	};
}
