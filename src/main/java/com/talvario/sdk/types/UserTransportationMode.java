package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the user travelled on a trip, as the trip classifier or the user labels it. Parcelled by
 * name so trip summaries can carry it between screens.
 */
public enum UserTransportationMode implements Parcelable {
    DRIVER,
    PASSENGER,
    BUS,
    TRAIN,
    BOAT,
    PLANE,
    BIKE,
    FOOT,
    MOTORCYCLE,
    OTHER,
    /** Labelled by the user as not a car trip. */
    NOTCAR;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Parcelable.Creator<UserTransportationMode> CREATOR = new Parcelable.Creator<UserTransportationMode>() {
        public UserTransportationMode createFromParcel(Parcel in) {
            return UserTransportationMode.valueOf(in.readString());
        }

        public UserTransportationMode[] newArray(int size) {
            return new UserTransportationMode[size];
        }
    };
}
