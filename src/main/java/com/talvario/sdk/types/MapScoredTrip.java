package com.talvario.sdk.types;

import java.util.List;

/**
 * The route of a scored trip and its driving events, as the server gives them for its map
 * (get_trip_map) and as stored for drawing it.
 */
public class MapScoredTrip extends AppServerResponse {
    public String driveId;
    public List<LatLng> points;
    public List<MapEvent> events;
}
