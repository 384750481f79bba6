package com.talvario.ixviria.api.response;

import java.util.List;

/**
 * The user's vehicles as get_vehicles_v2 lists them, with the scores the dashboard shows.
 */
public class VehiclesResponse {
    public List<Vehicle> vehicles;

    public static class Vehicle {
        public double score;
        public double score_daily;
        public double distance;
        public int trips;
    }
}
