package com.talvario.sdk.types;

/**
 * Feedback on a trip map; sent as the JSON message of an email support request.
 */
public class MapFeedbackRequest {
}
