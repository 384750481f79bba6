package com.talvario.sdk.types;

/**
 * The backend's answer to set_vehicle_tag (the first tag API): the tag now linked, null when unlinked.
 */
@Deprecated
public class SetVehicleTagV1Response extends AppServerResponse {
    public String tagMacAddress;
}
