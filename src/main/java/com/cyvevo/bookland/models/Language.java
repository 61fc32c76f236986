/*
 * Holds a language's id and native name and parcels them as two strings, id first. The private
 * Parcel constructor reads them in that order, and CREATOR hands that constructor to Android.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content language: its ISO 639-3 id (e.g. "eng") and its name in that language.
 */
public class Language implements Parcelable {

	private String id;

	private String nativeName;

	public Language() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNativeName() {
		return nativeName;
	}

	public void setNativeName(String nativeName) {
		this.nativeName = nativeName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(nativeName);
	}

	private Language(Parcel in) {
		id = in.readString();
		nativeName = in.readString();
	}

	/**
	 * Android looks up this static field by name to rebuild Language objects, so it must stay
	 * public and be named CREATOR.
	 */
	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
		public Language createFromParcel(Parcel in) {
			return new Language(in);
		}

		public Language[] newArray(int size) {
			return new Language[size];
		}
	};
}
