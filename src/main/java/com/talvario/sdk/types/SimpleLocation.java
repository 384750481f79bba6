/*
 * Parcelable point with latitude, longitude, altitude, a millisecond timestamp and a source. It
 * offers great-circle distance and an integrity check, and Lombok @Getter generates the accessors.
 * The fields are private with no setters, so values change only through construction.
 */
package com.talvario.sdk.types;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.internal.types.LocationSource;

import lombok.Getter;

@Getter
public class SimpleLocation implements Parcelable {
    private double latitude;
    private double longitude;
    private double altitude;
    private long timestamp;
    private LocationSource source;

    /**
     * The timestamp comes first in the arguments but is stored last; the value is kept as given,
     * in milliseconds.
     */
    public SimpleLocation(long timestampMillis, double latitude, double longitude, double altitude, LocationSource source) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.source = source;
        this.timestamp = timestampMillis;
    }

    /**
     * Copies every field; source is the same reference as in the original.
     */
    public SimpleLocation(SimpleLocation other) {
        latitude = other.latitude;
        longitude = other.longitude;
        altitude = other.altitude;
        source = other.source;
        timestamp = other.timestamp;
    }

    /**
     * Uses Location.distanceBetween on latitude and longitude only, so altitude is ignored; the
     * result is in meters.
     */
    public float distanceTo(SimpleLocation other) {
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }

    /**
     * Valid only if at least one coordinate is non-zero, the timestamp is non-zero and a source is
     * set. For example (0, 0, 0) fails, while (0, 0, 12.5) with a timestamp and a source passes.
     */
    public boolean checkIntegrity() {
        boolean hasPosition = this.getLatitude() != 0.0 || this.getLongitude() != 0.0 || this.getAltitude() != 0.0;
        return hasPosition && this.getTimestamp() != 0 && this.getSource() != null;
    }


    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
        out.writeLong(timestamp);
        out.writeParcelable(source, flags);
    }

    public static final Parcelable.Creator<SimpleLocation> CREATOR = new Parcelable.Creator<SimpleLocation>() {
        @Override
        public SimpleLocation createFromParcel(Parcel in) {
            return new SimpleLocation(in);
        }

        @Override
        public SimpleLocation[] newArray(int size) {
            return new SimpleLocation[size];
        }
    };

    private SimpleLocation(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        timestamp = in.readLong();
        // The class loader of LocationSource is needed so the nested parcelable can be recreated.
        source = in.readParcelable(LocationSource.class.getClassLoader());
    }

}
