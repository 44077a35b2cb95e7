/*
 * Carries one server notice as two strings and can be passed between Android components as a
 * Parcelable.
 */
package com.garrebex.vlj_common.connection.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Notice from the server (JSON info_list): start day (null hides the date) and HTML text.
 */
public class Information implements Parcelable {

    private String info_start_day;
    private String info;

    /**
     * No-argument constructor for an empty notice that is then filled through the setters.
     */
    public Information() {
    }

    protected Information(Parcel in) {
        // Reads the fields in the order writeToParcel writes them, start day then text; changing
        // one order without the other swaps the values.
        info_start_day = in.readString();
        info = in.readString();
    }

    public String getInfo_start_day() {
        return info_start_day;
    }

    public void setInfo_start_day(String info_start_day) {
        this.info_start_day = info_start_day;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(info_start_day);
        dest.writeString(info);
    }

    /**
     * Parcelable requires this field to rebuild notices, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Information> CREATOR = new Parcelable.Creator<Information>() {
        @Override
        public Information createFromParcel(Parcel in) {
            return new Information(in);
        }

        @Override
        public Information[] newArray(int size) {
            return new Information[size];
        }
    };
}
