package com.talvario.sdk.types;

import java.util.Date;
import java.util.List;

/**
 * Last known places of the user's tagged vehicles (get_tag_locations).
 */
public class VehicleLocations extends AppServerResponse {
    public List<VehicleLocation> locations;

    public static class VehicleLocation {
        public long shortVehicleId;
        public String tagMacAddress;
        public double lat;
        public double lon;
        public Date ts;
    }
}
