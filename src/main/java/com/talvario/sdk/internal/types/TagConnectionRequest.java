package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.types.Version;

/**
 * Registers a tag connection with the backend (register_tag_connection): the tag's status as read
 * on connecting and, for a secured tag, its challenge (Base64).
 */
public class TagConnectionRequest {
    public final String tagMacAddress;
    public final Version hardwareVersion;
    public final Version firmwareVersion;
    public final int batteryLevel;
    public final int countConnections;
    public final int tripCount;
    public final String challenge;

    public TagConnectionRequest(TagStatus status, byte[] challenge) {
        this.tagMacAddress = status.getTagMacAddress();
        this.hardwareVersion = status.getHardwareVersion();
        this.firmwareVersion = status.getCurrentFirmwareVersion();
        this.batteryLevel = status.getBatteryLevel();
        this.countConnections = status.getCountConnections();
        this.tripCount = status.getTripCount();
        this.challenge = challenge == null ? null : Base64.encodeToString(challenge, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return "TagConnectionRequest{tagMacAddress='" + tagMacAddress + "'}";
    }
}
