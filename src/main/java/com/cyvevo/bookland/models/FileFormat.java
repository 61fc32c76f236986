/*
 * Holds a format's numeric id and short name and parcels them as an int followed by a string. The
 * Parcel constructor reads them in that order, and CREATOR hands that constructor to Android.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Format of an item's file: the store's format id and its short name (e.g. "epub").
 */
public class FileFormat implements Parcelable {

	private int identifier;

	private String shortName;

	public FileFormat() {
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	@Override
	public String toString() {
		// FileModel.toString embeds this text for the file's format.
		return "FileFormat [identifier=" + identifier + ", shortName=" + shortName + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(identifier);
		dest.writeString(shortName);
	}

	private FileFormat(Parcel in) {
		// The int comes first, as writeToParcel puts it.
		identifier = in.readInt();
		shortName = in.readString();
	}

	public static final Parcelable.Creator<FileFormat> CREATOR = new Parcelable.Creator<FileFormat>() {
		public FileFormat createFromParcel(Parcel in) {
			return new FileFormat(in);
		}

		public FileFormat[] newArray(int size) {
			return new FileFormat[size];
		}
	};
}
