package com.talvario.sdk.types;

/**
 * The map marker a feedback report is about: its position, title and description.
 */
public class MapFeedbackMarker {
    public double lat;
    public double lon;
    public String title;
    public String snippet;

    public MapFeedbackMarker(double lat, double lon, String title, String snippet) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.snippet = snippet;
    }
}
