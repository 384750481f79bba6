package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How intensively the service records: HIGH while a trip is recorded, LOW while it only watches
 * for one.
 */
public enum RecordingLevel implements Parcelable {
    LOW,
    HIGH;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Parcelable.Creator<RecordingLevel> CREATOR = new Parcelable.Creator<RecordingLevel>() {
        public RecordingLevel createFromParcel(Parcel in) {
            return RecordingLevel.valueOf(in.readString());
        }

        public RecordingLevel[] newArray(int size) {
            return new RecordingLevel[size];
        }
    };
}
