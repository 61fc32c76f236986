/*
 * Holds the tag map that ReaderDataService turns into one subquery per entry. It crosses processes
 * as a count followed by key/value string pairs.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Filter for the books DB queries: a book matches when it has every tag of the tag map with the
 * given value.
 */
public class SortFilterState implements Parcelable {

	private final HashMap<String, String> mTagMap = new HashMap<String, String>();

	public SortFilterState() {
	}

	public SortFilterState addTagMap(HashMap<String, String> tagMap) {
		// Entries accumulate across calls, and a repeated key keeps the newer value.
		mTagMap.putAll(tagMap);
		return this;
	}

	public HashMap<String, String> getTagMap() {
		// Returns the live map, so a caller's changes to it change the filter.
		return mTagMap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTagMap.size());
		for (String key : mTagMap.keySet()) {
			dest.writeString(key);
			dest.writeString(mTagMap.get(key));
		}
	}

	public static final Parcelable.Creator<SortFilterState> CREATOR = new Parcelable.Creator<SortFilterState>() {
		public SortFilterState createFromParcel(Parcel in) {
			SortFilterState state = new SortFilterState();
			// Reads exactly the number of pairs written first. A count of 0 gives an empty filter
			// that matches every book.
			for (int n = in.readInt(); n > 0; n--)
				state.mTagMap.put(in.readString(), in.readString());
			return state;
		}

		public SortFilterState[] newArray(int size) {
			return new SortFilterState[size];
		}
	};
}
