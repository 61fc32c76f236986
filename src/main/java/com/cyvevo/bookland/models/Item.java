/*
 * Holds a full catalog item: the inherited ItemShort fields plus details such as publisher,
 * language lists and categories. There are two copy constructors, one from another Item and one
 * that widens an ItemShort. The item also travels in a Parcel: writeToParcel writes the base
 * fields through writeParcel and then its own fields, and the private Parcel constructor reads
 * them back in the same order. The CREATOR rebuilds items from that order, so adding a field means
 * changing the writer and the reader in the same position.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Item extends ItemShort implements Parcelable {

	public static final String ITEM_KEY = "item_key";

	private long lastModified;

	private boolean sellable;

	private boolean cyvevoDRMprotected;

	/**
	 * The sample text and the isSample flag are separate fields. The setSample overloads pick one
	 * by argument type, and setSample(null) resolves to the String version.
	 */
	private String sample;

	private boolean isSample;

	private String pictureBigUrl;

	private String description;

	private String isbn;

	private String publisher;

	private int publicationYear;

	/**
	 * Kept apart from publicationYear; neither is derived from the other here.
	 */
	private long publicationDate;

	private String number;

	private String label;

	private int pagesNumber;

	private int duration;

	private int bitrate;

	private List<Language> languages;

	private List<Language> languagesSubtitles;

	private List<Language> languagesFrom;

	private List<Language> languagesTo;

	private List<Category> categories;

	private List<String> platforms;
	
	/**
	 * Set only by the copy constructor and the Parcel constructor in this class.
	 */
	private String creationDate;

	public Item() {
		super();
	}

	/**
	 * First fills the inherited fields through Item(ItemShort), then copies this class's fields.
	 * The lists are shared by reference, so changing a list on one item shows on the copy.
	 */
	public Item(Item other) {
		this((ItemShort) other);
		
		this.lastModified = other.lastModified;
		this.sellable = other.sellable;
		this.cyvevoDRMprotected = other.cyvevoDRMprotected;
		this.sample = other.sample;
		this.pictureBigUrl = other.pictureBigUrl;
		this.description = other.description;
		this.isbn = other.isbn;
		this.publisher = other.publisher;
		this.publicationYear = other.publicationYear;
		this.publicationDate = other.publicationDate;
		this.number = other.number;
		this.label = other.label;
		this.pagesNumber = other.pagesNumber;
		this.duration = other.duration;
		this.bitrate = other.bitrate;
		this.languages = other.languages;
		this.languagesSubtitles = other.languagesSubtitles;
		this.languagesFrom = other.languagesFrom;
		this.languagesTo = other.languagesTo;
		this.categories = other.categories;
		this.platforms = other.platforms;
		this.creationDate = other.creationDate;
		this.isSample = other.isSample;
	}
	
	/**
	 * Copies only the base fields through ItemShort's getters and stores what they return. The
	 * detail fields keep their defaults: null, 0 or false.
	 */
	public Item(ItemShort other) {
		super();
		this.id = other.getId();
		this.title = other.getTitle();
		this.price = other.getPrice();
		this.contributorsList = other.getContributorsList();
		this.pictureUrl = other.getPictureUrl();
		this.aquired = other.isAquired();
		this.files = other.getFiles();
		this.listPictureSize = other.getListPictureSize();
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isSellable() {
		return sellable;
	}

	public void setSellable(boolean sellable) {
		this.sellable = sellable;
	}

	public boolean isCyvevoDRMprotected() {
		return cyvevoDRMprotected;
	}

	public void setCyvevoDRMprotected(boolean cyvevoDRMprotected) {
		this.cyvevoDRMprotected = cyvevoDRMprotected;
	}

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}
	
	public boolean isSample() {
		return isSample;
	}

	public void setSample(boolean sample) {
		this.isSample = sample;
	}

	public String getPictureBigUrl() {
		return pictureBigUrl;
	}

	public void setPictureBigUrl(String pictureBigUrl) {
		this.pictureBigUrl = pictureBigUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public int getPublicationYear() {
		return publicationYear;
	}

	public void setPublicationYear(int publicationYear) {
		this.publicationYear = publicationYear;
	}

	public long getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(long publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPagesNumber() {
		return pagesNumber;
	}

	public void setPagesNumber(int pagesNumber) {
		this.pagesNumber = pagesNumber;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public List<Language> getLanguages() {
		return languages;
	}

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
	}

	public List<Language> getLanguagesSubtitles() {
		return languagesSubtitles;
	}

	public void setLanguagesSubtitles(List<Language> languagesSubtitles) {
		this.languagesSubtitles = languagesSubtitles;
	}

	public List<Language> getLanguagesFrom() {
		return languagesFrom;
	}

	public void setLanguagesFrom(List<Language> languagesFrom) {
		this.languagesFrom = languagesFrom;
	}

	public List<Language> getLanguagesTo() {
		return languagesTo;
	}

	public void setLanguagesTo(List<Language> languagesTo) {
		this.languagesTo = languagesTo;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public List<String> getPlatforms() {
		return platforms;
	}
	
	public void setPlatforms(List<String> platforms) {
		this.platforms = platforms;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The base fields go first because the Parcel constructor reads them through super(parcel)
		// before its own fields.
		super.writeParcel(parcel);
		
		parcel.writeLong(this.lastModified);
		// Booleans are written as 1 or 0 and read back as "== 1", so any other int reads as false.
		parcel.writeInt(this.sellable ? 1 : 0);
		parcel.writeInt(this.cyvevoDRMprotected ? 1 : 0);
		parcel.writeString(this.sample);
		parcel.writeInt(this.isSample ? 1 : 0);
		parcel.writeString(this.pictureBigUrl);
		parcel.writeString(this.description);
		parcel.writeString(this.isbn);
		parcel.writeString(this.publisher);
		parcel.writeInt(this.publicationYear);
		parcel.writeLong(this.publicationDate);
		parcel.writeString(this.number);
		parcel.writeString(this.label);
		parcel.writeInt(this.pagesNumber);
		parcel.writeInt(this.duration);
		parcel.writeInt(this.bitrate);
		// The six lists are written in this order, and the reader must follow it exactly.
		parcel.writeList(this.languages);
		parcel.writeList(this.languagesSubtitles);
		parcel.writeList(this.languagesFrom);
		parcel.writeList(this.languagesTo);
		parcel.writeList(this.categories);
		parcel.writeList(this.platforms);
		// creationDate is written last, after the lists, and must also be read last.
		parcel.writeString(this.creationDate);
	}
	
	/**
	 * Reads in the write order. For example, swapping the reads of pagesNumber and duration would
	 * exchange their values, and any mismatch in type shifts every later value.
	 */
	private Item(Parcel parcel) {
		super(parcel);
		
		this.lastModified = parcel.readLong();
		this.sellable = parcel.readInt() == 1;
		this.cyvevoDRMprotected = parcel.readInt() == 1;
		this.sample = parcel.readString();
		this.isSample = parcel.readInt() == 1;
		this.pictureBigUrl = parcel.readString();
		this.description = parcel.readString();
		this.isbn = parcel.readString();
		this.publisher = parcel.readString();
		this.publicationYear = parcel.readInt();
		this.publicationDate = parcel.readLong();
		this.number = parcel.readString();
		this.label = parcel.readString();
		this.pagesNumber = parcel.readInt();
		this.duration = parcel.readInt();
		this.bitrate = parcel.readInt();
		// On a new object the list fields are still null, so each one is created here before
		// readList appends the parcel's elements to it; after reading, every list is a non-null
		// ArrayList.
		if (this.languages == null) {
			this.languages = new ArrayList<Language>();
		}
		parcel.readList(this.languages, Language.class.getClassLoader());
		if (this.languagesSubtitles == null) {
			this.languagesSubtitles = new ArrayList<Language>();
		}
		parcel.readList(this.languagesSubtitles, Language.class.getClassLoader());
		if (this.languagesFrom == null) {
			this.languagesFrom = new ArrayList<Language>();
		}
		parcel.readList(this.languagesFrom, Language.class.getClassLoader());
		if (this.languagesTo == null) {
			this.languagesTo = new ArrayList<Language>();
		}
		parcel.readList(this.languagesTo, Language.class.getClassLoader());
		if (this.categories == null) {
			this.categories = new ArrayList<Category>();
		}
		parcel.readList(this.categories, Category.class.getClassLoader());
		if (this.platforms == null) {
			this.platforms = new ArrayList<String>();
		}
		// The platforms list holds Strings, so String's class loader is enough to read it.
		parcel.readList(this.platforms, String.class.getClassLoader());
		this.creationDate = parcel.readString();
	}

	/**
	 * Parcel users call createFromParcel to rebuild an Item through the private constructor, and
	 * newArray to build typed arrays.
	 */
	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			return new Item(in);
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

}
