package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of account the user holds; it decides which scores and screens the app shows. Parcelled
 * by name, as part of the Profile.
 */
public enum CustomerType implements Parcelable {
    FLEET,
    LANTETRA,
    TRIAL,
    VITALITY_ACTIVE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<CustomerType> CREATOR = new Creator<CustomerType>() {
        @Override
        public CustomerType createFromParcel(Parcel in) {
            return CustomerType.valueOf(in.readString());
        }

        @Override
        public CustomerType[] newArray(int size) {
            return new CustomerType[size];
        }
    };
}
