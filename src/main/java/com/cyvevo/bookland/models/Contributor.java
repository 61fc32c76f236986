/*
 * Holds a contributor's name and parcels it as a single string. The private Parcel constructor
 * reads it back through CREATOR.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An author or other contributor of an item.
 */
public class Contributor implements Parcelable {

	private String name;

	public Contributor() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Shows the name in the form Contributor [name=...].
		return "Contributor [name=" + name + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	}

	/**
	 * Reads the one string that writeToParcel wrote.
	 */
	private Contributor(Parcel in) {
		name = in.readString();
	}

	public static final Parcelable.Creator<Contributor> CREATOR = new Parcelable.Creator<Contributor>() {
		public Contributor createFromParcel(Parcel in) {
			return new Contributor(in);
		}

		public Contributor[] newArray(int size) {
			return new Contributor[size];
		}
	};
}
