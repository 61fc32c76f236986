/*
 * Carries the card fields entered for a top-up between Android components as a Parcelable. Every
 * value is a string except the remember flag.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment card entered by the user for a top-up; remember asks the store to save it.
 */
public class Card implements Parcelable {

	private String cardNumber;

	private String holderName;

	private String expiryMonth;

	private String expiryYear;

	private String cvv;

	private boolean remember;

	public Card() {
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public String getExpiryYear() {
		return expiryYear;
	}

	public void setExpiryYear(String expiryYear) {
		this.expiryYear = expiryYear;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public boolean isRemember() {
		return remember;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor, because a
		// Parcel stores values by position, not by name.
		dest.writeString(cardNumber);
		dest.writeString(holderName);
		dest.writeString(expiryMonth);
		dest.writeString(expiryYear);
		dest.writeString(cvv);
		// remember is written as the int 1 or 0, and reading treats only 1 as true.
		dest.writeInt(remember ? 1 : 0);
	}

	private Card(Parcel in) {
		cardNumber = in.readString();
		holderName = in.readString();
		expiryMonth = in.readString();
		expiryYear = in.readString();
		cvv = in.readString();
		remember = in.readInt() == 1;
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild a Card from a Parcel.
	 */
	public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
		public Card createFromParcel(Parcel in) {
			return new Card(in);
		}

		public Card[] newArray(int size) {
			return new Card[size];
		}
	};
}
