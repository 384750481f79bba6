package com.talvario.sdk.types;

/**
 * How a stretch of the trip line is drawn: speeding at three levels, or estimated where GPS was
 * missing.
 */
public enum MapPrimaryLineType {
    SPEEDING_LOW,
    SPEEDING_MEDIUM,
    SPEEDING_HIGH,
    ESTIMATED
}
