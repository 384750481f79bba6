package com.talvario.sdk.types;

/**
 * What detects trips: the Bluetooth tag, the phone alone, or an outside detector (alone or with a
 * tag).
 */
public enum DriveDetectorType {
    TAG,
    PHONE_ONLY,
    EXTERNAL_ONLY,
    EXTERNAL_WITH_TAG
}
