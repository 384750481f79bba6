package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of driving event shown on a trip map. Passed between screens as a Parcelable extra (the
 * name travels in the parcel).
 */
public enum MapEventType implements Parcelable {
    HARD_ACCEL,
    HARD_BRAKE,
    HARD_TURN,
    SPEEDING,
    PHONE_MOVED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Parcelable.Creator<MapEventType> CREATOR = new Parcelable.Creator<MapEventType>() {
        public MapEventType createFromParcel(Parcel in) {
            return MapEventType.valueOf(in.readString());
        }

        public MapEventType[] newArray(int size) {
            return new MapEventType[size];
        }
    };
}
