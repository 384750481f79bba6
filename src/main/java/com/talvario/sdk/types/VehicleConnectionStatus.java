package com.talvario.sdk.types;

/**
 * How the user stands to the vehicle a tag is linked to; it sets how soon the SDK connects to the tag.
 */
public enum VehicleConnectionStatus {
    PRIMARY_DRIVER,
    SECONDARY_DRIVER,
    UNKNOWN_VEHICLE,
    BEFORE_START_RECORDING_DATE,
    AFTER_EXPIRATION_DATE
}
