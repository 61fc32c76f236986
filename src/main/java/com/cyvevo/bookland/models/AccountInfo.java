/*
 * Holds account data read from JSON, with field names mapped by SerializedName, and passes it
 * between components as a Parcelable. writeToParcel and the private Parcel constructor must use
 * the same order: depositUrl, username, balance. clone() is shallow, so a copy shares its Money
 * instance with the original.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyvevo.bookland.util.OSTLogger;

public class AccountInfo implements Parcelable, Cloneable {

	public static final String USER_NAME_SH_KEY = "AccountInfo.userName";

	public static final String DEPOSIT_URL_SH_KEY = "AccountInfo.depositUrl";

	/**
	 * The JSON key "deposit_url" fills this field, which the accessors expose as getDeposit_url
	 * and setDeposit_url.
	 */
	@SerializedName("deposit_url")
	private String depositUrl;

	@SerializedName("username")
	private String username;

	@SerializedName("balance")
	private Money balance;

	public AccountInfo() {
	}

	public String getDeposit_url() {
		return depositUrl;
	}

	public void setDeposit_url(String deposit_url) {
		this.depositUrl = deposit_url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public Money getBalance() {
		return balance;
	}

	public void setBalance(Money balance) {
		this.balance = balance;
	}

	@Override
	public String toString() {
		return "AccountInfo [deposit_url=" + depositUrl + ", username=" + username 
				+ ", balance=" + balance + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(depositUrl);
		dest.writeString(username);
		// A null balance is written as null and read back as null.
		dest.writeParcelable(balance, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	private AccountInfo(Parcel parcel) {
		depositUrl = parcel.readString();
		username = parcel.readString();
		// Money's class loader lets the parcel find Money's CREATOR.
		balance = parcel.readParcelable(Money.class.getClassLoader());
	}

	public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
		public AccountInfo createFromParcel(Parcel in) {
			return new AccountInfo(in);
		}

		public AccountInfo[] newArray(int size) {
			return new AccountInfo[size];
		}
	};

	@Override
	public AccountInfo clone(){
		AccountInfo clone = null;
		
		try {
			// Object.clone copies field references, so balance is shared; because the class
			// implements Cloneable, the null return in the catch is not reached.
			clone = (AccountInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			OSTLogger.e("Could not clone account info", e);
		}
		
		return clone;
	}
	
}
