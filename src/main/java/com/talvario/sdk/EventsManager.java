package com.talvario.sdk;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

/**
 * Records device events with the trip data.
 */
public interface EventsManager {
    void record(DeviceEvent event);

    void record(DeviceEventTuple tuple);
}
