/*
 * Result of a Bluetooth scan for a tag, pairing its MAC and a new-inactive flag with the device
 * handle and signal strength.
 */
package com.talvario.sdk.types;

import android.bluetooth.BluetoothDevice;

public class ScannedTag {
    /**
     * device and rssi are not final and can be reassigned after construction, while mac and
     * isNewInactiveUUID stay fixed.
     */
    public BluetoothDevice device;
    public int rssi;
    public final boolean isNewInactiveUUID;
    public final String mac;

    public ScannedTag(String mac, boolean isNewInactiveUUID, BluetoothDevice device, int rssi) {
        this.mac = mac;
        this.isNewInactiveUUID = isNewInactiveUUID;
        this.device = device;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        // The device is printed through its own toString.
        return "ScannedTag{" +
                "mac='" + mac + '\'' +
                ", isNewInactiveUUID=" + isNewInactiveUUID +
                ", device=" + device +
                ", rssi=" + rssi +
                '}';
    }
}
