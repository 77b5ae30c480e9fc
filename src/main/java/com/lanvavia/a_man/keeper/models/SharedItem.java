/*
 * A bean that can also travel as a Parcelable. writeToParcel and the Parcel constructor move the
 * four fields in one fixed order: itemId, userFrom, userTo, then shared as a byte. The empty
 * constructor lets the database build an instance when reading the shares list.
 */
package com.lanvavia.a_man.keeper.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a user's shares/<email>/items list: the item (its superUuid), who shared it and
 * with whom, and whether it is still shared. Parcelable, because MainActivity hands the list to
 * UploadDownloadService in a Bundle.
 */
public class SharedItem implements Parcelable {
    private String itemId;
    private String userFrom;
    private String userTo;
    private boolean shared;

    public SharedItem() {

    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Reordering either side alone
     * would swap the three strings with one another.
     */
    protected SharedItem(Parcel in) {
        itemId = in.readString();
        userFrom = in.readString();
        userTo = in.readString();
        // The boolean travels as one byte: 1 for true, 0 for false. Any non-zero byte reads back
        // as true.
        shared = in.readByte() != 0;
    }

    /**
     * Android's Parcelable mechanism uses CREATOR to rebuild instances from a Parcel. newArray
     * gives it a typed array to fill.
     */
    public static final Creator<SharedItem> CREATOR = new Creator<SharedItem>() {
        @Override
        public SharedItem createFromParcel(Parcel in) {
            return new SharedItem(in);
        }

        @Override
        public SharedItem[] newArray(int size) {
            return new SharedItem[size];
        }
    };

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getUserFrom() {
        return userFrom;
    }

    public void setUserFrom(String userFrom) {
        this.userFrom = userFrom;
    }

    public String getUserTo() {
        return userTo;
    }

    public void setUserTo(String userTo) {
        this.userTo = userTo;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(userFrom);
        dest.writeString(userTo);
        dest.writeByte((byte) (shared ? 1 : 0));
    }
}
