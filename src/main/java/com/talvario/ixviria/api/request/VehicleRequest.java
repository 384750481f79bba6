/*
 * Identifies a tag by its MAC address, optionally with a vehicle reference. Both fields are
 * public.
 */
package com.talvario.ixviria.api.request;

public class VehicleRequest {

    public String tagMacAddress;
    public String vehicleRef;

    public VehicleRequest(String tagMacAddress, String vehicleRef) {
        this.tagMacAddress = tagMacAddress;
        this.vehicleRef = vehicleRef;
    }

    /**
     * Leaves vehicleRef null, which toString prints as null.
     */
    public VehicleRequest(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    public String toString() {
        return "VehicleRequest{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", vehicleRef='" + vehicleRef + '\'' +
                '}';
    }
}
