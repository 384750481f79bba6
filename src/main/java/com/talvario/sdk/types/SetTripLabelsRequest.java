package com.talvario.sdk.types;

import com.talvario.ixviria.types.groups.TripLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels to store on the server, one per trip (TripLabel.id is the drive id).
 */
public class SetTripLabelsRequest {
    public List<TripLabel> labels = new ArrayList<>();

    public SetTripLabelsRequest(List<TripLabel> labels) {
        this.labels = labels;
    }
}
