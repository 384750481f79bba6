package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;

import java.util.List;
import java.util.Map;

/**
 * The backend's answer to set_vehicle_tag_v2: the linked MAC and, for a new tag, the commands to
 * write to it (each a map with Base64 "data").
 */
public class SetVehicleTagResponse extends AppServerResponse {
    public String tagMacAddress;
    public List<Map<String, String>> instructions;
}
