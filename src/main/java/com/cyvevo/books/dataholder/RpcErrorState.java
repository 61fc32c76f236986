/*
 * Carries an error slot that a client passes into a BooksRequest call. The service fills it with
 * set on failure, and it travels back through writeToParcel and readFromParcel, which must keep
 * the same order: code, then message.
 */
package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a BooksRequest call (an AIDL out parameter): an error code, 0 when the call went
 * well, and its message.
 */
public class RpcErrorState implements Parcelable {

	public static final int OK = 0;
	public static final int ERR_DB = 1;

	/**
	 * Starts as OK, so a call that never reaches set reports success.
	 */
	int code = OK;
	String message;

	public RpcErrorState() {
	}

	void set(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		// E.g. code 1 with message "x" prints as "error 1: x".
		return code == OK ? "ok" : "error " + code + ": " + message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeString(message);
	}

	public void readFromParcel(Parcel in) {
		code = in.readInt();
		message = in.readString();
	}

	public static final Parcelable.Creator<RpcErrorState> CREATOR = new Parcelable.Creator<RpcErrorState>() {
		public RpcErrorState createFromParcel(Parcel in) {
			RpcErrorState state = new RpcErrorState();
			state.readFromParcel(in);
			return state;
		}

		public RpcErrorState[] newArray(int size) {
			return new RpcErrorState[size];
		}
	};
}
