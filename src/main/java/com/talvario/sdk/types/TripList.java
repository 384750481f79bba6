package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's trips, most recent first, as get_trips returns them; posted on the bus when the list
 * changes.
 */
public class TripList extends AppServerResponse {
    public List<ProcessedTripSummary> trips = new ArrayList<>();
}
