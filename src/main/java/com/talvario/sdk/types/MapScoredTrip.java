package com.talvario.sdk.types;

import java.util.List;

/**
 * The route of a scored trip, as stored for its map.
 */
public class MapScoredTrip {
    public String driveId;
    public List<LatLng> points;
}
