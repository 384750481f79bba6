package com.talvario.sdk.types;

import java.util.Date;

/**
 * One driving event on a scored trip's map: what happened, where and when, and the points it cost
 * (-1 when not known).
 */
public class MapEvent {
    public MapEventType type;
    public double lat;
    public double lng;
    public Date ts;
    public double penalty = -1.0;
}
