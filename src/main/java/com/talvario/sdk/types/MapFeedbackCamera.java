package com.talvario.sdk.types;

/**
 * Where the map camera was when feedback was sent: its target and zoom.
 */
public class MapFeedbackCamera {
    public double lat;
    public double lon;
    public float zoom;

    public MapFeedbackCamera(double lat, double lon, float zoom) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
    }
}
