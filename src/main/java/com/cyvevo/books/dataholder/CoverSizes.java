/*
 * Holds an immutable size pair that crosses processes as a Parcelable. writeToParcel writes w then
 * h, and CREATOR reads them back in the same order.
 */
package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Width and height in pixels of the cover thumbnails an app widget asks for.
 */
public class CoverSizes implements Parcelable {

	final int w;
	final int h;

	public CoverSizes(int w, int h) {
		this.w = w;
		this.h = h;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(w);
		dest.writeInt(h);
	}

	public static final Parcelable.Creator<CoverSizes> CREATOR = new Parcelable.Creator<CoverSizes>() {
		public CoverSizes createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readInt fills w and the second
			// fills h, matching the write order.
			return new CoverSizes(in.readInt(), in.readInt());
		}

		public CoverSizes[] newArray(int size) {
			return new CoverSizes[size];
		}
	};
}
