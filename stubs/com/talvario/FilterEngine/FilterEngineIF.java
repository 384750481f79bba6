// Stand-in for the maker's native telematics engine (com.talvario.FilterEngine.FilterEngineIF, native
// code not in the tree): it accepts what the tag code pushes into it and keeps it in memory, so a
// run or test can see what reached the engine.
package com.talvario.FilterEngine;

import java.util.ArrayList;
import java.util.List;

public class FilterEngineIF {
    /** Everything pushed, in order, as "kind:key" entries. */
    public final List<String> pushes = new ArrayList<>();
    /** Raw tag status blobs pushed, in order. */
    public final List<byte[]> rawTagStatuses = new ArrayList<>();

    public synchronized void pushJSON(String key, String json) {
        pushes.add("json:" + key);
    }

    public synchronized void pushJSONListEntry(String key, String json) {
        pushes.add("list:" + key);
    }

    public synchronized void pushRawTagPacket(byte[] data, String tagMacAddress) {
        pushes.add("tag_packet:" + tagMacAddress);
    }

    /** Returns 0 when the status was taken. */
    public synchronized int pushRawTagStatus(byte[] data) {
        if (data == null) {
            return -1;
        }
        rawTagStatuses.add(data.clone());
        pushes.add("tag_status");
        return 0;
    }

    /**
     * Whether the engine knows the server's time; this stand-in uses the device clock for it.
     */
    public synchronized boolean servtimeReady() {
        return true;
    }

    /** The server's time now, microseconds since the epoch. */
    public synchronized long servtimeMicros() {
        return System.currentTimeMillis() * 1000L;
    }

    public synchronized void flagTagSeriesBreak() {
        pushes.add("tag_series_break");
    }

    public synchronized void tagDisconnected() {
        pushes.add("tag_disconnected");
    }
}
