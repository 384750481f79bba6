package com.talvario.sdk;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.types.BtAutoEvent;

/**
 * One phone-only trip as the start detector remembers it, to judge whether it was a phantom (no
 * real drive) and whether a new start on the same Wi-Fi should be suppressed.
 */
public class PhoneOnlyTrip {
    public final PhoneOnlyStartReason startReason;
    public final String startWifiBssid;
    public final BtAutoEvent btAuto;
    public long startTime;
    public long stopTime;
    public String stopWifiBssid;
    public PhoneOnlyStopReason stopReason;
    public boolean isPhantom;
    public int gpsCount;
    public float distance;
    public float maxSpeed;

    public PhoneOnlyTrip(PhoneOnlyStartReason startReason, String startWifiBssid, BtAutoEvent btAuto) {
        this.startReason = startReason;
        this.startWifiBssid = startWifiBssid;
        this.btAuto = btAuto;
        this.startTime = Clock.now();
    }

    public boolean hasWifi() {
        return stopWifiBssid != null;
    }

    public boolean matchesWifi(String bssid) {
        return bssid != null && bssid.equals(stopWifiBssid);
    }

    public void setStopWifiBssid(String bssid) {
        this.stopWifiBssid = bssid;
    }
}
