package com.talvario.sdk.types;

/**
 * Receives the steps of linking a tag to a vehicle (VehicleTagsManager.beginLinkingTag), on the
 * main thread.
 */
public interface VehicleTagLinkingListener {
    void onTagLinkingComplete(long shortVehicleId, String tagMacAddress);

    void onTagLinkingConfirm(String tagMacAddress, boolean canBeep, boolean canBlink);

    void onTagLinkingFailed(long shortVehicleId, String tagMacAddress, VehicleTagLinkingError error);
}
