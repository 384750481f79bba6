package com.talvario.sdk.types;

import java.util.List;

/**
 * The user's vehicles after an add_vehicle / update_vehicle.
 */
@Deprecated
public class UpsertVehicleV1Response extends AppServerResponse {
    public List<Vehicle> vehicles;
}
