/*
 * Describes a downloadable file and travels between components as a Parcelable. Identity is the id
 * alone: equals and hashCode ignore the name, URLs and format. Two models with the same id
 * therefore count as one in sets and maps, even when their other fields differ. The nested
 * FileFormat is parcelled as its own Parcelable.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One downloadable file of an item. Files are the same when their ids are.
 */
public class FileModel implements Parcelable {

	private long id;

	private long size;

	private String fileName;

	private String caption;

	private FileFormat fileFormat;

	private String directDownloadUrl;

	private String url;

	public FileModel() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}

	public String getDirectDownloadUrl() {
		return directDownloadUrl;
	}

	public void setDirectDownloadUrl(String directDownloadUrl) {
		this.directDownloadUrl = directDownloadUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the way Long.hashCode does. For example, id 0x100000001
		// gives 0x100000000, which truncates to 0.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A subclass instance never equals a FileModel, even with the same id.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((FileModel) obj).id;
	}

	@Override
	public String toString() {
		return "FileModel [id=" + id + ", size=" + size + ", fileName=" + fileName + ", caption=" + caption
				+ ", fileFormat=" + fileFormat + ", directDownloadUrl=" + directDownloadUrl + ", url=" + url + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(size);
		dest.writeString(fileName);
		dest.writeString(caption);
		// writeParcelable records the class name, so readParcelable needs a class loader that can
		// find FileFormat. A null format is written, and read back, as null.
		dest.writeParcelable(fileFormat, flags);
		dest.writeString(directDownloadUrl);
		dest.writeString(url);
	}

	private FileModel(Parcel in) {
		id = in.readLong();
		size = in.readLong();
		fileName = in.readString();
		caption = in.readString();
		fileFormat = in.readParcelable(FileFormat.class.getClassLoader());
		directDownloadUrl = in.readString();
		url = in.readString();
	}

	public static final Parcelable.Creator<FileModel> CREATOR = new Parcelable.Creator<FileModel>() {
		public FileModel createFromParcel(Parcel in) {
			return new FileModel(in);
		}

		public FileModel[] newArray(int size) {
			return new FileModel[size];
		}
	};
}
