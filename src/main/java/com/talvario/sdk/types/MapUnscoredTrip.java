package com.talvario.sdk.types;

import java.util.List;

/**
 * The route of a trip that is recorded but not scored yet, as stored for its map.
 */
public class MapUnscoredTrip {
    public String driveId;
    public List<LatLng> points;
}
