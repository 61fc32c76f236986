package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment card entered by the user for a top-up; remember asks the store to save it.
 */
public class Card implements Parcelable {

	private String cardNumber;

	private String holderName;

	private int expirationMonth;

	private int expirationYear;

	private String cvv;

	private boolean remember;

	public Card(String cardNumber, String holderName, int expirationMonth, int expirationYear, String cvv,
			boolean remember) {
		this.cardNumber = cardNumber;
		this.holderName = holderName;
		this.expirationMonth = expirationMonth;
		this.expirationYear = expirationYear;
		this.cvv = cvv;
		this.remember = remember;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getHolderName() {
		return holderName;
	}

	public int getExpirationMonth() {
		return expirationMonth;
	}

	public int getExpirationYear() {
		return expirationYear;
	}

	public String getCvv() {
		return cvv;
	}

	public boolean isRemember() {
		return remember;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNumber);
		dest.writeString(holderName);
		dest.writeInt(expirationMonth);
		dest.writeInt(expirationYear);
		dest.writeString(cvv);
		dest.writeInt(remember ? 1 : 0);
	}

	private Card(Parcel in) {
		cardNumber = in.readString();
		holderName = in.readString();
		expirationMonth = in.readInt();
		expirationYear = in.readInt();
		cvv = in.readString();
		remember = in.readInt() == 1;
	}

	public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
		public Card createFromParcel(Parcel in) {
			return new Card(in);
		}

		public Card[] newArray(int size) {
			return new Card[size];
		}
	};
}
