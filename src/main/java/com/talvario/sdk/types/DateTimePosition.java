package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A time and place on a trip (its start or end), with the locality, admin area and country code
 * once the place has been geocoded; they stay null until then.
 */
public class DateTimePosition implements Parcelable {
    public Date ts;
    public double lat;
    public double lon;
    public String locality;
    public String adminArea;
    public String countryCode;

    public DateTimePosition() {
    }

    public String getLocality() {
        return locality;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing time is written as -1 and read back as null.
        dest.writeLong(ts == null ? -1 : ts.getTime());
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(locality);
        dest.writeString(adminArea);
        dest.writeString(countryCode);
    }

    public DateTimePosition(Parcel in) {
        long time = in.readLong();
        ts = time == -1 ? null : new Date(time);
        lat = in.readDouble();
        lon = in.readDouble();
        locality = in.readString();
        adminArea = in.readString();
        countryCode = in.readString();
    }

    public static final Parcelable.Creator<DateTimePosition> CREATOR = new Parcelable.Creator<DateTimePosition>() {
        public DateTimePosition createFromParcel(Parcel in) {
            return new DateTimePosition(in);
        }

        public DateTimePosition[] newArray(int size) {
            return new DateTimePosition[size];
        }
    };
}
