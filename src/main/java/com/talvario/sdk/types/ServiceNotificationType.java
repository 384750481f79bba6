/*
 * Kinds of service notifications, parcelable by ordinal, with a rule for which kinds suppress
 * repeats.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * this enum defines the notifications that are available
 */
public enum ServiceNotificationType implements Parcelable {
    GPS_PERMISSION,
    NETLOC_PERMISSION,   //NETWORK Location permission not granted to application
    GPS,
    NETLOC,
    GOOGLE_PLAY_SERVICE,
    BTLE_TAG_IMPACT_ALERT,
    BTLE_DISABLED,

    GPS_FAILURE,
    ACCEL_FAILURE,
    GYRO_FAILURE,

    PANIC_BUTTON,
    SVR_ALERT,
    STANDBY_MODE,

    SUSPENDED_POWER_SAVE,
    SUSPENDED_LOW_BATTERY,    //suspension of service at low battery
    BACKGROUND_RESTRICTED,  //background app permissions restricted by OS
    ACTIVITY_RECOGNITION_PERMISSION_MISSING;

    /**
     * Returns true for twelve kinds and false for the other five: BTLE_TAG_IMPACT_ALERT,
     * ACCEL_FAILURE, GYRO_FAILURE, PANIC_BUTTON and SVR_ALERT. A null argument throws
     * NullPointerException at the switch. A constant added later falls to default and returns
     * false unless it is listed here.
     */
    public static boolean shouldSuppressRepeats(ServiceNotificationType snt) {
        switch (snt) {
        case GPS_PERMISSION:
        case NETLOC_PERMISSION:
        case GPS:
        case NETLOC:
        case GOOGLE_PLAY_SERVICE:
        case BTLE_DISABLED:
        case GPS_FAILURE:
        case STANDBY_MODE:
        case SUSPENDED_POWER_SAVE:
        case SUSPENDED_LOW_BATTERY:
        case BACKGROUND_RESTRICTED:
        case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
            return true;
        default:
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the ordinal is written, e.g. PANIC_BUTTON as 10.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
    /**
     * Decodes by indexing values() with the stored ordinal, so reordering or inserting constants
     * changes which type an older parcel decodes to. An int outside 0..16 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final Creator<ServiceNotificationType> CREATOR = new Creator<ServiceNotificationType>() {
        @Override
        public ServiceNotificationType createFromParcel(Parcel parcel) {
            return ServiceNotificationType.values()[parcel.readInt()];
        }

        @Override
        public ServiceNotificationType[] newArray(int size) {
            return new ServiceNotificationType[size];
        }
    };

}
