package com.talvario.sdk.types;

import java.util.List;

/**
 * The user's vehicles: the get_vehicles_v2 response and what the vehicle upserts answer with.
 */
public class Vehicles extends AppServerResponse {
    public List<Vehicle> vehicles;

    public Vehicles() {
    }

    public Vehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public String toString() {
        return "Vehicles{vehicles=" + vehicles + ", " + super.toString() + "}";
    }
}
