package com.talvario.sdk.internal.types;

/**
 * What made the detector believe a phone-only trip started.
 */
public enum PhoneOnlyStartReason {
    UNKNOWN,
    GEOFENCE,
    USER_ACTIVITY,
    UA_TRANSITION,
    BT_AUTO,
    DOCKED_AUTO,
    PASSIVE_GPS,
    GPS_BURST
}
