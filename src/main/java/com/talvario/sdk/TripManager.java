package com.talvario.sdk;

/**
 * Trips: the trip list, trip labels and the transport mode of each trip.
 */
public class TripManager extends AbstractManager {

    public TripManager(Model model) {
        super(model);
    }
}
