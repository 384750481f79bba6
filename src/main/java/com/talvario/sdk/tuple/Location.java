package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;
import com.talvario.sdk.internal.types.LocationSource;

/**
 * A location fix as the SDK records it: degrees, metres, m/s, the fix time (epoch, ms) and the
 * time it was taken in (ts, ms).
 */
public class Location {
    /** The speed of a fix that carried none. */
    public static final float INVALID_SPEED = -1f;

    public final double lat;
    public final double lon;
    public final float acc;
    public final double alt;
    public final float sp;
    /** Bearing, degrees. */
    public final float b;
    public final long epoch;
    public final long ts;
    public final LocationSource source;
    /** The fix came from the GPS provider. */
    public final boolean gps;

    public Location(android.location.Location location) {
        this(location, LocationManagerSource.of(location));
    }

    public Location(android.location.Location location, LocationSource source) {
        this.lat = location.getLatitude();
        this.lon = location.getLongitude();
        this.acc = location.getAccuracy();
        this.alt = location.getAltitude();
        this.sp = location.hasSpeed() ? location.getSpeed() : INVALID_SPEED;
        this.b = location.getBearing();
        this.epoch = location.getTime();
        this.ts = Clock.now();
        this.source = source;
        this.gps = source == LocationSource.GPS;
    }

    /**
     * Metres to the other fix.
     */
    public float distanceTo(Location other) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(lat, lon, other.lat, other.lon, result);
        return result[0];
    }

    /**
     * The source a fix's provider name stands for.
     */
    private static class LocationManagerSource {
        static LocationSource of(android.location.Location location) {
            return android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    ? LocationSource.GPS : LocationSource.NETLOC;
        }
    }

    @Override
    public String toString() {
        return "Location epoch=" + epoch + " acc=" + acc + " sp=" + sp + " source=" + source;
    }
}
