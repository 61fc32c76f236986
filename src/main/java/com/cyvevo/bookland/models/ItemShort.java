/*
 * Holds an item's id, title, price, contributors, files, picture URL, acquired flag and list
 * picture size, filled from JSON by Gson through the @SerializedName keys and passed between
 * Android components as a Parcelable. Equality and hashing rest on the id alone, so collections
 * treat two copies with the same id as one item whatever their other fields. Three nested
 * comparators order lists by price, by first contributor name or by title, and each falls back to
 * the title through compareTitle. writeParcel and the Parcel constructor must keep the same field
 * order, because a Parcel carries values without names.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ItemShort implements Parcelable {
    
    public static final String ITEM_SHORT_KEY = "item_short_key";

    @SerializedName("id")
    protected String id;
    @SerializedName("title")
    protected String title;
    @SerializedName("price") 
    protected Money price;
    @SerializedName("contributors") 
    protected List<Contributor> contributorsList;
    @SerializedName("files") 
    protected List<FileModel> files;
    /**
     * The JSON key picture_list holds the picture URL string, not a list.
     */
    @SerializedName("picture_list") 
    protected String pictureUrl;
    /**
     * Mapped from the JSON key acquired.
     */
    @SerializedName("acquired")
    protected boolean aquired;
    @SerializedName("picture_list_size")
    protected PictureSize listPictureSize;
    
    public ItemShort() {}
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public Money getPrice() {
        return price;
    }
    public void setPrice(Money price) {
        this.price = price;
    }
    public List<Contributor> getContributorsList() {
        return contributorsList;
    }
    public void setContributorsList(List<Contributor> contributorsList) {
        this.contributorsList = contributorsList;
    }
    public String getPictureUrl() {
        return pictureUrl;
    }
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
    public boolean isAquired() {
        return aquired;
    }

    public void setAquired(boolean aquired) {
        this.aquired = aquired;
    }

    public List<FileModel> getFiles() {
        return files;
    }

    public void setFiles(List<FileModel> files) {
        this.files = files;
    }

    public PictureSize getListPictureSize() {
        return listPictureSize;
    }

    public void setListPictureSize(PictureSize listPictureSize) {
        this.listPictureSize = listPictureSize;
    }
    
    /**
     * Free means a price is present and its amount is exactly zero, so a null price counts as not
     * free.
     */
    public boolean isFree() {
        return price != null && price.getAmount() == 0;
    }

    /**
     * Only the first file's direct download URL is checked. A zero-price item with a null or empty
     * file list, or whose first file has an empty URL, is not free for download.
     */
    public boolean isFreeForDownload() {
        return isFree() && files != null && files.size() != 0 && !StringUtils.isEmpty(files.get(0).getDirectDownloadUrl());
    }

    @Override
    public String toString() {
        return "ItemShort [id=" + id + ", title=" + title + 
                ", price=" + price + ", contributorsList=" + contributorsList + 
                ", files=" + files + ", pictureUrl=" + pictureUrl + 
                ", aquired=" + aquired + ", listPictureSize=" + listPictureSize + "]";
    }

    /**
     * Hashes the id only, in line with equals: the result is 31 * 1 + id.hashCode(), or 31 when id
     * is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two items are equal when they are of exactly the same class and their ids are equal or both
     * null. Title, price and the other fields are ignored, so an item with id "a" and title X
     * equals one with id "a" and title Y, while a subclass instance never equals a plain
     * ItemShort.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ItemShort other = (ItemShort) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }
    
    /**
     * Plain String.compareTo, so the ordering is case-sensitive by character code; both titles
     * must be non-null.
     */
    private static int compareTitle(ItemShort lhs, ItemShort rhs) {
        String lhsTitle = lhs.getTitle(), rhsTitle = rhs.getTitle();

        return lhsTitle.compareTo(rhsTitle);
    }

    /**
     * Sorts by ascending price amount and uses the title to break ties; both items must have a
     * non-null price.
     */
    public static class PriceComparator implements Comparator<ItemShort> {
        @Override
        public int compare(ItemShort lhs, ItemShort rhs) {
            double lhsAmount = lhs.getPrice().getAmount(), rhsAmount = rhs.getPrice().getAmount();

            if (lhsAmount < rhsAmount) {
                return -1;
            } else if (lhsAmount > rhsAmount) {
                return 1;
            } else {
                return compareTitle(lhs, rhs);
            }
        }
    }

    /**
     * Items that have contributors sort before items that have none. When both have contributors,
     * the first contributor names decide and ties go to the title; when neither has any, only the
     * titles decide. For example, an item whose first contributor is "Adams" comes before one
     * whose first is "Baker", and both come before an item with a null or empty list.
     */
    public static class NameComparator implements Comparator<ItemShort> {
        @Override
        public int compare(ItemShort lhs, ItemShort rhs) {
            int result = 0;

            List<Contributor> lhsContributors = lhs.getContributorsList(), rhsContributors = rhs.getContributorsList();
            
            if ((lhsContributors == null || lhsContributors.size() == 0) && (rhsContributors == null || rhsContributors.size() == 0)){
                return compareTitle(lhs, rhs);
            } else {
                if (lhsContributors != null && lhsContributors.size() != 0) {
                    if (rhsContributors != null && rhsContributors.size() != 0) {
                        String lhsName = lhsContributors.get(0).getName(), 
                                rhsName = rhsContributors.get(0).getName();
                        result = lhsName.compareTo(rhsName);
                        
                        if (result == 0) {
                            result = compareTitle(lhs, rhs);
                        }
                        
                    } else {
                        // Left has contributors and right has none, so left sorts first.
                        result = -1;
                    }
                } else {
                    // Reached only when left has no contributors and right has some, so right
                    // sorts first.
                    result = 1;
                }
            }

            return result;
        }
    }

    public static class TitleComparator implements Comparator<ItemShort> {

        @Override
        public int compare(ItemShort lhs, ItemShort rhs) {
            return compareTitle(lhs, rhs);
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags are not passed on; writeParcel writes every field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        writeParcel(parcel);
    }

    /**
     * Write order must match the read order in ItemShort(Parcel): id, title, price, contributors,
     * files, pictureUrl, aquired, listPictureSize (width and height, a null size as width -1).
     */
    protected Parcel writeParcel(Parcel parcel) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeParcelable(price, PARCELABLE_WRITE_RETURN_VALUE);
        parcel.writeList(contributorsList);
        parcel.writeList(files);
        parcel.writeString(pictureUrl);
        parcel.writeInt(aquired ? 1 : 0);
        // A null size is written as width -1 and height -1; the reader checks only the width to
        // restore null.
        parcel.writeInt(listPictureSize != null ? listPictureSize.getWidth() : -1);
        parcel.writeInt(listPictureSize != null ? listPictureSize.getHeight() : -1);
        return parcel;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel, and it calls the protected
     * Parcel constructor.
     */
    public static final Creator<ItemShort> CREATOR = new Creator<ItemShort>() {
        @Override
        public ItemShort createFromParcel(Parcel in) {
            return new ItemShort(in);
        }
    
        @Override
        public ItemShort[] newArray(int size) {
            return new ItemShort[size];
        }
    };

    /**
     * Reads fields in exactly the order writeParcel wrote them; reading any one out of order
     * shifts every later value.
     */
    protected ItemShort(Parcel parcel) {
        id = parcel.readString();
        title = parcel.readString();
        price = parcel.readParcelable(Money.class.getClassLoader());
        
        // readList fills the list it is given, so an ArrayList is created before each read.
        if (contributorsList == null) {
            contributorsList = new ArrayList<Contributor>();
        }
        parcel.readList(contributorsList, Contributor.class.getClassLoader());
        
        if (files == null) {
            files = new ArrayList<FileModel>();
        }
        parcel.readList(files, FileModel.class.getClassLoader());
        
        pictureUrl = parcel.readString();
        // Any int other than 1 reads as false, matching the 1 or 0 written by writeParcel.
        aquired = parcel.readInt() == 1;
        int listPictureWidth = parcel.readInt();
        int listPictureHeight = parcel.readInt();
        // A width of -1 restores a null size; any other width builds a PictureSize from both
        // values read.
        listPictureSize = listPictureWidth == -1 ? null : new PictureSize(listPictureWidth, listPictureHeight);
    }
}
