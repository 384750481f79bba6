/*
 * Maps Play services' integer activity codes onto a fixed enum, so the rest of the SDK works with
 * names rather than numbers.
 */
package com.talvario.sdk.tuple;

import com.google.android.gms.location.DetectedActivity;

/**
 * Play services' activity kinds by name.
 */
public enum DetectedActivityType {
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    STILL,
    UNKNOWN,
    TILTING,
    WALKING,
    RUNNING;

    /**
     * Any code not matched below, including DetectedActivity.UNKNOWN itself, falls to the default
     * and yields UNKNOWN.
     */
    public static DetectedActivityType of(int detectedActivity) {
        switch (detectedActivity) {
            case DetectedActivity.IN_VEHICLE:
                return IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ON_BICYCLE;
            case DetectedActivity.ON_FOOT:
                return ON_FOOT;
            case DetectedActivity.STILL:
                return STILL;
            case DetectedActivity.TILTING:
                return TILTING;
            case DetectedActivity.WALKING:
                return WALKING;
            case DetectedActivity.RUNNING:
                return RUNNING;
            default:
                return UNKNOWN;
        }
    }
}
