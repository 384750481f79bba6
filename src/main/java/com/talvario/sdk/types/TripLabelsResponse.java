package com.talvario.sdk.types;

import com.talvario.ixviria.types.groups.TripLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels the user gave trips (transport mode, business or private and its note), each keyed
 * by the trip's drive id in TripLabel.id; get_trip_labels and set_trip_labels return it.
 */
public class TripLabelsResponse extends AppServerResponse {
    public List<TripLabel> labels = new ArrayList<>();
}
