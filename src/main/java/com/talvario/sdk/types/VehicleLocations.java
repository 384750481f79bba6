package com.talvario.sdk.types;

import java.util.List;

/**
 * Last known places of the user's tagged vehicles (get_tag_locations).
 */
public class VehicleLocations extends AppServerResponse {
    public List<VehicleLocation> tags;
}
