package com.talvario.sdk.types;

import java.util.List;

/**
 * Posted on the bus when VehicleTagsManager.upsertVehicle ends: the vehicles after the write, or
 * null with the error.
 */
public class UpsertVehicleResponse extends AppServerResponse {
    public final List<Vehicle> vehicles;

    public UpsertVehicleResponse(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
