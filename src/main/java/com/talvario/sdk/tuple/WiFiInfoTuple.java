package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

/**
 * Wi-Fi state at a trip start or stop; enabled is null when it could not be read.
 */
public class WiFiInfoTuple {
    public final String label;
    public final boolean connected;
    public final Boolean enabled;
    public final long ts;

    public WiFiInfoTuple(String label, boolean connected, Boolean enabled) {
        this.label = label;
        this.connected = connected;
        this.enabled = enabled;
        this.ts = Clock.now();
    }
}
