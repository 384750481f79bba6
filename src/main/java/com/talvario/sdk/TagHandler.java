package com.talvario.sdk;

/**
 * Receives the tags a Bluetooth scan hears.
 */
public interface TagHandler {
    void handleTag(BeaconTag tag);
}
