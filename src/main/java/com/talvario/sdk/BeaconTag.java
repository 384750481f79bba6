package com.talvario.sdk;

/**
 * A tag heard in a Bluetooth LE scan: its (lower-case) MAC, the raw advertisement, the
 * manufacturer data from it and how many times it has been heard since the scan started (the
 * reconnect request count TagStatusManager.shouldDelayConnection weighs).
 */
public class BeaconTag {
    public final String mac;
    public final byte[] scanRecord;
    public final byte[] data;
    public final int seenTime;

    public BeaconTag(String mac, byte[] scanRecord, byte[] data, int seenTime) {
        this.mac = mac;
        this.scanRecord = scanRecord;
        this.data = data;
        this.seenTime = seenTime;
    }

    /**
     * The manufacturer specific data (AD type 0xFF) of an advertisement, or null when it has none.
     */
    public static byte[] getManufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xff) == 0xff) {
                byte[] data = new byte[length - 1];
                System.arraycopy(scanRecord, i + 2, data, 0, length - 1);
                return data;
            }
            i += length + 1;
        }
        return null;
    }
}
