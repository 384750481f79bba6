/*
 * A lazily created shared instance that logs every event and passes it to
 * TupleWriter.pushDeviceEvent; a bare DeviceEvent is first wrapped in a DeviceEventTuple, so both
 * record methods end on the same path.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

/**
 * Writes device events to the engine (under "fraud", see TupleWriter.pushDeviceEvent).
 */
public class DeviceEventsManager implements EventsManager {

    private static final String TAG = "DeviceEventsManager";

    private static DeviceEventsManager instance;

    private DeviceEventsManager() {
    }

    /**
     * Synchronized so callers racing the first call share one instance.
     */
    public static synchronized DeviceEventsManager get(Context context) {
        if (instance == null) {
            instance = new DeviceEventsManager();
        }
        return instance;
    }

    @Override
    public void record(DeviceEvent event) {
        record(new DeviceEventTuple(event));
    }

    @Override
    public void record(DeviceEventTuple tuple) {
        CLog.i(TAG, "record " + tuple);
        TupleWriter.pushDeviceEvent(tuple);
    }
}
