/*
 * Deprecated immutable request that assigns a tag, given by its MAC address, to the vehicle with
 * the given id.
 */
package com.talvario.sdk.types;

@Deprecated
public class SetVehicleTagV1Request {

    /**
     * Both fields are final, so the pairing cannot change after construction.
     */
    public final long   vehicleId;
    public final String tagMacAddress;

    public SetVehicleTagV1Request(long vehicleId, String tagMacAddress) {
        this.vehicleId = vehicleId;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "SetVehicleTagV1Request{" +
                "vehicleId=" + vehicleId +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                '}';
    }
}
