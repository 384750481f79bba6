package com.talvario.sdk.types;

/**
 * What detects trips: the phone's own sensors, a Bluetooth tag, or an outside detector (with or
 * without a tag).
 */
public enum DriveDetectorType {
    PHONE_ONLY,
    TAG,
    EXTERNAL_ONLY,
    EXTERNAL_WITH_TAG
}
