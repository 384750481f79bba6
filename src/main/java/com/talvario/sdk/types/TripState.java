package com.talvario.sdk.types;

/**
 * Where a trip is on its way from the phone to a scored result.
 */
public enum TripState {
    RECORDING,
    WAITING_FOR_UPLOAD,
    WAITING_FOR_RESULTS,
    COMPLETE,
    /** The server could not process the trip. */
    ERROR
}
