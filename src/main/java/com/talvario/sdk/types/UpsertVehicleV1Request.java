package com.talvario.sdk.types;

/**
 * Adds or updates the vehicle a tag is fitted to (add_vehicle / update_vehicle, the first tag API).
 */
@Deprecated
public class UpsertVehicleV1Request {
    public final String tagMacAddress;
    public final String nickname;
    public final String vin;
    public final String registration;

    public UpsertVehicleV1Request(String tagMacAddress, String nickname, String vin, String registration) {
        this.tagMacAddress = tagMacAddress;
        this.nickname = nickname;
        this.vin = vin;
        this.registration = registration;
    }

    @Override
    public String toString() {
        return "UpsertVehicleV1Request{tagMacAddress='" + tagMacAddress + "', nickname='" + nickname
                + "', registration='" + registration + "'}";
    }
}
