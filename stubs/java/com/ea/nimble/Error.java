// Stand-in for the EA Nimble SDK's Error (outside code that can't be had): an exception with a
// numeric code that travels in broadcasts as a Parcelable.
package com.ea.nimble;

import android.os.Parcel;
import android.os.Parcelable;

public class Error extends Exception implements Parcelable {

    private final int mCode;

    public Error(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "Nimble Error (" + mCode + "): " + getMessage();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeString(getMessage());
    }

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel in) {
            return new Error(in.readInt(), in.readString());
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };
}
