/*
 * Holds one fixed route sample: a float position, its time, speeds in km/h and drawing hints.
 */
package com.talvario.sdk.types;

import java.util.Date;

/**
 * One point of a trip's route as the map draws it.
 */
public class MapWaypoint {
    public final float lat;
    public final float lon;
    public final Date ts;
    /**
     * The speeds are boxed Doubles, so each one may be null.
     */
    public final Double avgMovingSpeedKmh;
    public final Double maxSpeedKmh;
    public final Double speedLimitKmh;
    public final int phoneMotion;
    /**
     * The array is stored as passed, not copied, so later changes by the caller show through this
     * final field.
     */
    public final int[] displayCode;
    public final boolean prepended;

    public MapWaypoint(float lat, float lon, Date ts, Double avgMovingSpeedKmh, Double maxSpeedKmh,
                       Double speedLimitKmh, int phoneMotion, int[] displayCode, boolean prepended) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.avgMovingSpeedKmh = avgMovingSpeedKmh;
        this.maxSpeedKmh = maxSpeedKmh;
        this.speedLimitKmh = speedLimitKmh;
        this.phoneMotion = phoneMotion;
        this.displayCode = displayCode;
        this.prepended = prepended;
    }
}
