/*
 * Holds an amount and a currency code, read by Gson from the "amount" and "currency" keys and
 * passed between Android components as a Parcelable. Two values are equal only when both the
 * amount and the currency match, and hashCode mixes the same two fields so that equal values hash
 * alike. The parcel carries the amount first and then the currency, and the private Parcel
 * constructor reads them back in that order.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An amount in one currency; currency is the store's currency code (e.g. "USD").
 */
public class Money implements Parcelable {

	@SerializedName("amount")
	private double amount;

	@SerializedName("currency")
	private String currency;

	public Money() {
	}

	public Money(double amount, String currency) {
		this.amount = amount;
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit pattern of the amount into an int and adds the currency's hash, with a
		// null currency counting as 0.
		long bits = Double.doubleToLongBits(amount);
		return 31 * (int) (bits ^ (bits >>> 32)) + (currency == null ? 0 : currency.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Money other = (Money) obj;
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
		// matches the doubleToLongBits bits used in hashCode.
		return Double.compare(amount, other.amount) == 0
				&& (currency == null ? other.currency == null : currency.equals(other.currency));
	}

	@Override
	public String toString() {
		return "Money [amount=" + amount + ", currency=" + currency + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(amount);
		dest.writeString(currency);
	}

	/**
	 * Must read in exactly the order writeToParcel writes, or the amount and currency bytes would
	 * be misread.
	 */
	private Money(Parcel in) {
		amount = in.readDouble();
		currency = in.readString();
	}

	public static final Parcelable.Creator<Money> CREATOR = new Parcelable.Creator<Money>() {
		public Money createFromParcel(Parcel in) {
			return new Money(in);
		}

		public Money[] newArray(int size) {
			return new Money[size];
		}
	};
}
