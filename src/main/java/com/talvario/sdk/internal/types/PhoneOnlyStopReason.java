package com.talvario.sdk.internal.types;

/**
 * Why a phone-only trip was ended.
 */
public enum PhoneOnlyStopReason {
    NO_MOVEMENT,
    NO_LOCATION,
    LOW_BATTERY,
    MANUAL
}
