/*
 * Holds a numeric id and a label read from JSON through Gson keys, and passes them between Android
 * components as a Parcelable. Equality and hashing use both fields. The Parcel form writes the id
 * and then the label, and the private Parcel constructor reads them back in that same order.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PayOnlineCardInfo implements Parcelable {
    @SerializedName("id")
    private long id;
    @SerializedName("label")
    private String label;
    
    public PayOnlineCardInfo() {
        
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, then mixes in the
        // label's hash; a null label adds 0.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PayOnlineCardInfo other = (PayOnlineCardInfo) obj;
        // Equal only when the ids match and the labels are equal or both null, which keeps this
        // consistent with hashCode.
        if (id != other.id)
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        return true;
    }
    
    // PARCELABLE
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(label);
    }
    
    private PayOnlineCardInfo(Parcel parcel) {
        id = parcel.readLong();
        label = parcel.readString();
    }
    
    /**
     * Rebuilds instances through the private Parcel constructor, which must read in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<PayOnlineCardInfo> CREATOR = new Parcelable.Creator<PayOnlineCardInfo>() {

        @Override
        public PayOnlineCardInfo createFromParcel(Parcel in) {
            return new PayOnlineCardInfo(in);
        }

        @Override
        public PayOnlineCardInfo[] newArray(int size) {
            return new PayOnlineCardInfo[size];
        }
    };
    @Override
    public String toString() {
        return "PayOnlineCardInfo [id=" + id + ", label=" + label + "]";
    }
}
