/*
 * Parcelable response holding a Header, a list of Content items, a message, a count and a hasMore
 * flag.
 */
package com.alnoto.nemo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Result implements Parcelable {

    public Header header;

    public List<Content> contents;

    public String message;

    public int count;

    public boolean hasMore;

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a change on one side
     * needs the same change on the other.
     */
    protected Result(Parcel in) {
        header = in.readParcelable(Header.class.getClassLoader());
        contents = in.createTypedArrayList(Content.CREATOR);
        message = in.readString();
        count = in.readInt();
        // The boolean travels as a byte: 1 for true, 0 for false.
        hasMore = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null header or null list is written as null and read back as null.
        dest.writeParcelable(header, flags);
        dest.writeTypedList(contents);
        dest.writeString(message);
        dest.writeInt(count);
        dest.writeByte((byte) (hasMore ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
