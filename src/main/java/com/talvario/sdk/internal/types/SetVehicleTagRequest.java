package com.talvario.sdk.internal.types;

/**
 * Links a tag to a vehicle (set_vehicle_tag_v2); a null MAC unlinks. The challenge is the one read
 * from a new tag, which the backend answers with the tag's activation instructions.
 */
public class SetVehicleTagRequest {
    public final Long shortVehicleId;
    public final String tagMacAddress;
    public final String challenge;

    public SetVehicleTagRequest(Long shortVehicleId, String tagMacAddress, String challenge) {
        this.shortVehicleId = shortVehicleId;
        this.tagMacAddress = tagMacAddress;
        this.challenge = challenge;
    }

    @Override
    public String toString() {
        return "SetVehicleTagRequest{shortVehicleId=" + shortVehicleId + ", tagMacAddress='"
                + tagMacAddress + "', challenge=" + (challenge != null) + '}';
    }
}
