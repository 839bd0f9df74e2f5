/*
 * Parcelable pair of an int code and a message string.
 */
package com.alnoto.nemo.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Header implements Parcelable {

    public int code;

    public String message;

    protected Header(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public static final Creator<Header> CREATOR = new Creator<Header>() {
        @Override
        public Header createFromParcel(Parcel in) {
            return new Header(in);
        }

        @Override
        public Header[] newArray(int size) {
            return new Header[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes code, then message; the Parcel constructor reads them back in that same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }
}
