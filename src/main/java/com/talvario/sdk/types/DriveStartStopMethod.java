/*
 * Lets a drive's start or stop cause pass between components as a Parcelable enum.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What started or stopped a drive. Parcelled by name.
 */
public enum DriveStartStopMethod implements Parcelable {
    AUTOMATIC,
    FORCED,
    INVALID_LOCATION,
    MANUAL,
    STANDBY,
    TAG,
    LOW_BATTERY,
    USER_LABEL;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Parcelable.Creator<DriveStartStopMethod> CREATOR = new Parcelable.Creator<DriveStartStopMethod>() {
        public DriveStartStopMethod createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a string that matches no constant and
            // NullPointerException for a null one, so the writer and the reader must share these
            // names.
            return DriveStartStopMethod.valueOf(in.readString());
        }

        public DriveStartStopMethod[] newArray(int size) {
            return new DriveStartStopMethod[size];
        }
    };
}
