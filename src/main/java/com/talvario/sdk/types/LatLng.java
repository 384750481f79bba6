/*
 * Holds a fixed latitude and longitude pair, used as the route points of trip maps.
 */
package com.talvario.sdk.types;

/**
 * A point in degrees.
 */
public class LatLng {
    public final double lat;
    public final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return "LatLng{" + lat + "," + lng + "}";
    }
}
