package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

import java.util.HashMap;
import java.util.Map;

/**
 * A device event with the time it happened and an optional payload of named values.
 */
public class DeviceEventTuple {
    public final DeviceEvent event;
    public final Map<String, Object> payload;
    public final long ts;

    public DeviceEventTuple(DeviceEvent event) {
        this(event, (Map<String, Object>) null);
    }

    public DeviceEventTuple(DeviceEvent event, Map<String, Object> payload) {
        this.event = event;
        this.payload = payload;
        this.ts = Clock.now();
    }

    /**
     * A payload of one named value.
     */
    public DeviceEventTuple(DeviceEvent event, String key, Object value) {
        this(event, singleton(key, value));
    }

    private static Map<String, Object> singleton(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Override
    public String toString() {
        return "DeviceEventTuple " + event + (payload != null ? " " + payload : "");
    }
}
