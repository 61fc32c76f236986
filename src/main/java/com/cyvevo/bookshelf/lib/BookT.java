/*
 * Carries one book back over the binder: its id, error count and paths, plus a map of tag values
 * filled by putRealTag after construction. writeToParcel and CREATOR must agree on the order: id,
 * error count, paths, then a tag count followed by key/value pairs.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A book of the books DB: its id, the paths of its files, the count of errors met reading it and
 * the tags asked for ("real" tags: name to value as stored).
 */
public class BookT implements Parcelable {

	private long mId;
	private int mErrorCount;
	private String[] mPaths;
	private final HashMap<String, String> mRealTags = new HashMap<String, String>();

	public BookT(long id, int errorCount, String[] paths) {
		mId = id;
		mErrorCount = errorCount;
		mPaths = paths;
	}

	public long getId() {
		return mId;
	}

	public int getErrorCount() {
		return mErrorCount;
	}

	/** Never null: a book asked for without paths has none. */
	public String[] getPaths() {
		return mPaths;
	}

	/** The tag's value, or null when the book has no such tag or it was not asked for. */
	public String getRealTag(String tagName) {
		return mRealTags.get(tagName);
	}

	public void putRealTag(String tagName, String value) {
		mRealTags.put(tagName, value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeInt(mErrorCount);
		dest.writeStringArray(mPaths);
		dest.writeInt(mRealTags.size());
		// Each key and its value are written as adjacent strings so the reader can rebuild the map
		// pair by pair; e.g. two tags give 2, k1, v1, k2, v2.
		for (String key : mRealTags.keySet()) {
			dest.writeString(key);
			dest.writeString(mRealTags.get(key));
		}
	}

	public static final Parcelable.Creator<BookT> CREATOR = new Parcelable.Creator<BookT>() {
		public BookT createFromParcel(Parcel in) {
			// Arguments are read left to right, matching the write order of id, error count and
			// paths.
			BookT book = new BookT(in.readLong(), in.readInt(), in.createStringArray());
			for (int n = in.readInt(); n > 0; n--)
				book.mRealTags.put(in.readString(), in.readString());
			return book;
		}

		public BookT[] newArray(int size) {
			return new BookT[size];
		}
	};
}
