package com.talvario.sdk.types;

/**
 * Feedback on a trip map; sent as the JSON message of an email support request.
 */
public class MapFeedbackRequest {
    public String driveId;
    public MapEventType eventType;
    /** The speed limit the user expected there, in km/h (0 when left empty). */
    public double expectedSpeedLimitKph;
    /** Whether the user entered it in miles per hour (it is converted before it gets here). */
    public boolean milesPreferred;
    public String comment;
    public MapFeedbackCamera camera;
    public MapFeedbackMarker marker;

    public MapFeedbackRequest(String driveId, MapEventType eventType, double expectedSpeedLimitKph, boolean milesPreferred,
                              String comment, MapFeedbackCamera camera, MapFeedbackMarker marker) {
        this.driveId = driveId;
        this.eventType = eventType;
        this.expectedSpeedLimitKph = expectedSpeedLimitKph;
        this.milesPreferred = milesPreferred;
        this.comment = comment;
        this.camera = camera;
        this.marker = marker;
    }
}
