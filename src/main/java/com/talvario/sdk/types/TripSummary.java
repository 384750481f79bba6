/*
 * Holds one trip's data before scoring and turns it into an Android Parcel and back through the
 * Parcel constructor. writeToParcel and that constructor must handle the fields in exactly the
 * same order, because a Parcel is read back by position. The start and end positions travel as
 * nested Parcelables, and the time zone and state travel as strings.
 */
package com.talvario.sdk.types;

import android.os.Parcel;

import java.util.TimeZone;

/**
 * A trip as the server lists it before scoring details: its id, processing sequence, time zone,
 * start and end, distance, state and the tag that recorded it.
 */
public class TripSummary {
    public String driveId;
    public long processingSequence;
    public boolean hide;
    public TimeZone tz;
    public DateTimePosition start;
    public DateTimePosition end;
    public float distanceMapmatchedKm;
    public TripState tripState;
    public String tagMacAddress;

    public TripSummary() {
    }

    public TripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz, DateTimePosition start,
                       DateTimePosition end, float distanceMapmatchedKm, TripState tripState, String tagMacAddress) {
        this.driveId = driveId;
        this.processingSequence = processingSequence;
        this.hide = hide;
        this.tz = tz;
        this.start = start;
        this.end = end;
        this.distanceMapmatchedKm = distanceMapmatchedKm;
        this.tripState = tripState;
        this.tagMacAddress = tagMacAddress;
    }

    /**
     * Time from start to end; 0 while either time is unknown.
     */
    public long getDurationMillis() {
        if (start == null || end == null || start.ts == null || end.ts == null) {
            return 0;
        }
        // Example: a start at 1,000 ms and an end at 61,000 ms give 60,000 ms.
        return end.ts.getTime() - start.ts.getTime();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeLong(processingSequence);
        dest.writeInt(hide ? 1 : 0);
        // The zone travels as its id, and null stays null on the way back.
        dest.writeString(tz == null ? null : tz.getID());
        dest.writeParcelable(start, flags);
        dest.writeParcelable(end, flags);
        dest.writeFloat(distanceMapmatchedKm);
        // The state is read back with valueOf, so a name unknown to the reader throws.
        dest.writeString(tripState == null ? null : tripState.name());
        dest.writeString(tagMacAddress);
    }

    public TripSummary(Parcel in) {
        driveId = in.readString();
        processingSequence = in.readLong();
        // Only 1 reads as true.
        hide = in.readInt() == 1;
        String tzId = in.readString();
        tz = tzId == null ? null : TimeZone.getTimeZone(tzId);
        // DateTimePosition's class loader lets readParcelable find its CREATOR.
        start = in.readParcelable(DateTimePosition.class.getClassLoader());
        end = in.readParcelable(DateTimePosition.class.getClassLoader());
        distanceMapmatchedKm = in.readFloat();
        String state = in.readString();
        tripState = state == null ? null : TripState.valueOf(state);
        tagMacAddress = in.readString();
    }
}
