/*
 * Lets a fix source travel in a Parcel as its ordinal, written as an int.
 */
package com.talvario.sdk.internal.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a location fix came from: satellite GPS or the network location provider.
 */
public enum LocationSource implements Parcelable {
    GPS,
    NETLOC;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<LocationSource> CREATOR = new Creator<LocationSource>() {
        @Override
        public LocationSource createFromParcel(Parcel in) {
            // The int read back indexes values(), so the order of the constants defines the parcel
            // format; an index out of range throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public LocationSource[] newArray(int size) {
            return new LocationSource[size];
        }
    };
}
