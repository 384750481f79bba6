package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the recording service is doing: HIGH while a trip is recorded, LOW otherwise. It travels
 * in the service's RECORDING_STATE_CHANGE broadcast, so it is Parcelable.
 */
public enum RecordingLevel implements Parcelable {
    HIGH,
    LOW;

    public static final Creator<RecordingLevel> CREATOR = new Creator<RecordingLevel>() {
        @Override
        public RecordingLevel createFromParcel(Parcel in) {
            return RecordingLevel.valueOf(in.readString());
        }

        @Override
        public RecordingLevel[] newArray(int size) {
            return new RecordingLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
