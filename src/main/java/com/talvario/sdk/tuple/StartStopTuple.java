package com.talvario.sdk.tuple;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.Clock;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;

/**
 * A trip start (level HIGH) or stop (level LOW) request and, once the recorder has taken it, the
 * trip's driveId. It travels as the START_STOP_CHANGE broadcast extra and is written with the trip.
 */
public class StartStopTuple implements Parcelable {
    public DriveStartStopMethod method;
    public RecordingLevel level;
    public String driveId;
    public long ts;
    public Float batteryDrainRate;
    public String cannedTripIdentifier;
    public String trigger;
    /**
     * A trip that was never really driven; its file is closed but not uploaded.
     */
    public boolean phantom;

    public StartStopTuple(DriveStartStopMethod method, RecordingLevel level) {
        this.method = method;
        this.level = level;
        this.ts = Clock.now();
    }

    public static StartStopTuple getStart(DriveStartStopMethod method) {
        return new StartStopTuple(method, RecordingLevel.HIGH);
    }

    public static StartStopTuple getStop(DriveStartStopMethod method) {
        return new StartStopTuple(method, RecordingLevel.LOW);
    }

    public static StartStopTuple getTagStart() {
        return getStart(DriveStartStopMethod.TAG);
    }

    public static StartStopTuple getTagStop() {
        return getStop(DriveStartStopMethod.TAG);
    }

    /**
     * Closes a trip that the service lost (process death) under its own driveId.
     */
    public static StartStopTuple getInterruptedStop(String driveId) {
        StartStopTuple tuple = getStop(DriveStartStopMethod.FORCED);
        tuple.driveId = driveId;
        tuple.trigger = "interrupted";
        return tuple;
    }

    protected StartStopTuple(Parcel in) {
        method = DriveStartStopMethod.valueOf(in.readString());
        level = RecordingLevel.valueOf(in.readString());
        driveId = in.readString();
        ts = in.readLong();
        batteryDrainRate = (Float) in.readValue(Float.class.getClassLoader());
        cannedTripIdentifier = in.readString();
        trigger = in.readString();
        phantom = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(method.name());
        dest.writeString(level.name());
        dest.writeString(driveId);
        dest.writeLong(ts);
        dest.writeValue(batteryDrainRate);
        dest.writeString(cannedTripIdentifier);
        dest.writeString(trigger);
        dest.writeInt(phantom ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StartStopTuple> CREATOR = new Creator<StartStopTuple>() {
        @Override
        public StartStopTuple createFromParcel(Parcel in) {
            return new StartStopTuple(in);
        }

        @Override
        public StartStopTuple[] newArray(int size) {
            return new StartStopTuple[size];
        }
    };

    @Override
    public String toString() {
        return "StartStopTuple " + method + " " + level + " driveId=" + driveId;
    }
}
