/*
 * Holds one immutable pay option that is read through its getters and copied through a Parcel.
 * writeToParcel writes the five fields in a fixed order, and CREATOR reads them back in that same
 * order. Any change to the fields must keep both methods in step.
 */
package com.cloud.reader.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One pay option of a pay reply (paylist/payitem: src, title, href, islastpay, acttype). Parcelable
 * because it travels inside an ApiResult.
 */
public class ResultItem implements Parcelable {
    private final String iconUrl;
    private final String name;
    private final String actionUrl;
    private final boolean lastUsed;
    private final int actionType;

    public ResultItem(String iconUrl, String name, String actionUrl, boolean lastUsed, int actionType) {
        this.iconUrl = iconUrl;
        this.name = name;
        this.actionUrl = actionUrl;
        this.lastUsed = lastUsed;
        this.actionType = actionType;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public boolean isLastUsed() {
        return lastUsed;
    }

    public int getActionType() {
        return actionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iconUrl);
        dest.writeString(name);
        dest.writeString(actionUrl);
        // A Parcel has no boolean write here, so the flag travels as an int: 1 for true and 0 for
        // false.
        dest.writeInt(lastUsed ? 1 : 0);
        dest.writeInt(actionType);
    }

    public static final Creator<ResultItem> CREATOR = new Creator<ResultItem>() {
        @Override
        public ResultItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings and two ints are read
            // in the order writeToParcel wrote them. Any int other than 1 reads back as false.
            return new ResultItem(in.readString(), in.readString(), in.readString(), in.readInt() == 1, in.readInt());
        }

        @Override
        public ResultItem[] newArray(int size) {
            return new ResultItem[size];
        }
    };
}
