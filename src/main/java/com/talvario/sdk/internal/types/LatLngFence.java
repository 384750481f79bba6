package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;
import com.talvario.sdk.tuple.Location;

/**
 * A circular geofence around a fix (the parked car, the user's last place) under a name, kept in
 * Sp; created says the platform geofence is registered.
 */
public class LatLngFence {
    public final double lat;
    public final double lon;
    public final float accuracy;
    public final String name;
    public final long ts;
    private boolean created;

    public LatLngFence(double lat, double lon, float accuracy, String name) {
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.name = name;
        this.ts = Clock.now();
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    /**
     * Metres from the fence centre to the fix.
     */
    public float distanceTo(Location location) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(lat, lon, location.lat, location.lon, result);
        return result[0];
    }

    @Override
    public String toString() {
        return "LatLngFence " + name + " acc=" + accuracy + " created=" + created;
    }
}
