package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;

/**
 * How far one connection attempt to a tag got, with the time of each step after the start (ms);
 * it is logged and pushed to the filter engine as "tag_connection" when the connection closes.
 */
public class TagConnectionAttemptResult {
    public String tagMacAddress;
    public long startTime;
    public long servicesDiscoveredAfter = -1;
    public long initializedAfter = -1;
    public long connectedAfter = -1;
    public boolean failed;

    public synchronized void startConnection(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
        this.startTime = Clock.now();
        this.servicesDiscoveredAfter = -1;
        this.initializedAfter = -1;
        this.connectedAfter = -1;
        this.failed = false;
    }

    public synchronized void onServicesDiscovered() {
        servicesDiscoveredAfter = Clock.now() - startTime;
    }

    public synchronized void onInitialized() {
        initializedAfter = Clock.now() - startTime;
    }

    public synchronized void onConnected() {
        connectedAfter = Clock.now() - startTime;
    }

    public synchronized void onFailure() {
        failed = true;
    }

    /**
     * How long the tag has been (or was) connected; 0 when it never got connected.
     */
    public synchronized long getConnectionDuration() {
        if (connectedAfter < 0) {
            return 0;
        }
        return Clock.now() - startTime - connectedAfter;
    }

    public synchronized boolean isSuccess() {
        return connectedAfter >= 0 && !failed;
    }

    @Override
    public synchronized String toString() {
        return "TagConnectionAttemptResult{mac=" + tagMacAddress + ", discovered=" + servicesDiscoveredAfter
                + ", initialized=" + initializedAfter + ", connected=" + connectedAfter + ", failed=" + failed + '}';
    }
}
