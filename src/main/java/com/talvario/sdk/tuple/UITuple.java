package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

/**
 * A user-interface event recorded with the trip data.
 */
public class UITuple {
    public enum UIEvent {
        SHUTDOWN,
        SCREEN_ON,
        SCREEN_OFF
    }

    public final UIEvent event;
    public final long ts;

    public UITuple(UIEvent event) {
        this.event = event;
        this.ts = Clock.now();
    }
}
