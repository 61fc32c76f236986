/*
 * A store category that can travel in a Parcel. Only its name and path are written, so a category
 * rebuilt from a Parcel has no items page.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store category: its name, its path on the store (the argument of
 * CommunicationManager.getCategory) and, when loaded as a listing, one page of its items.
 */
public class Category implements Parcelable {

	private String name;

	private String path;

	private ItemsPage items;

	public Category() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ItemsPage getItems() {
		return items;
	}

	public void setItems(ItemsPage items) {
		this.items = items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The items page is not parcelled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(path);
	}

	/**
	 * Reads the name and then the path, the order in which writeToParcel writes them.
	 */
	private Category(Parcel in) {
		name = in.readString();
		path = in.readString();
	}

	/**
	 * Android finds this static CREATOR to rebuild categories from a Parcel.
	 */
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
