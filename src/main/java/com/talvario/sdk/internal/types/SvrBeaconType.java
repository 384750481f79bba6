package com.talvario.sdk.internal.types;

/**
 * The state a stolen-vehicle-recovery beacon reported: the car parked, the tag inactive, or the
 * tag active (moving without its driver).
 */
public enum SvrBeaconType {
    PARKED,
    INACTIVE,
    ACTIVE;

    /**
     * Null for an unknown number.
     */
    public static SvrBeaconType getBeaconType(int value) {
        SvrBeaconType[] values = values();
        return value >= 0 && value < values.length ? values[value] : null;
    }

    public static int getBeaconTypeAsInt(SvrBeaconType type) {
        return type == null ? -1 : type.ordinal();
    }

    /**
     * The beacon as written with the trip data.
     */
    public static String getJson(String mac, long tsSeconds, SvrBeaconType type) {
        return "{\"mac\":\"" + mac + "\",\"ts\":" + tsSeconds + ",\"type\":\"" + type + "\"}";
    }
}
