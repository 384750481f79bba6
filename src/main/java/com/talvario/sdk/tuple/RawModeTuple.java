package com.talvario.sdk.tuple;

/**
 * Whether the engine records raw sensor data for this trip.
 */
public class RawModeTuple {
    public final String driveId;
    public final boolean rawMode;

    public RawModeTuple(String driveId, boolean rawMode) {
        this.driveId = driveId;
        this.rawMode = rawMode;
    }
}
