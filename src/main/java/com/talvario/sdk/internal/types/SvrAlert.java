package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;

/**
 * A stolen-vehicle-recovery beacon heard from a tag, sent to the server: when (epoch ms), which
 * tag, where the phone was and what the beacon said.
 */
public class SvrAlert {
    public final long ts;
    public final String mac;
    public final Location location;
    public final SvrBeaconType beaconType;

    public SvrAlert(long ts, String mac, Location location, SvrBeaconType beaconType) {
        this.ts = ts;
        this.mac = mac;
        this.location = location;
        this.beaconType = beaconType;
    }

    @Override
    public String toString() {
        return "SvrAlert ts=" + ts + " mac=" + mac + " type=" + beaconType;
    }
}
