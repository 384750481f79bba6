package com.talvario.ixviria.api.response;

import java.io.Serializable;

/**
 * One event of a trip in the score history (TripHistoryItem.eventHistory). The app reads none of
 * its fields, so it keeps none; it must stay Serializable with its trip.
 */
public class EventHistoryItem implements Serializable {
}
