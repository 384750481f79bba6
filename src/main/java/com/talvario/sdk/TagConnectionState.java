package com.talvario.sdk;

/**
 * The steps of a GATT connection to a tag, from connecting to set up and back.
 */
public enum TagConnectionState {
    DISCONNECTED,
    CONNECTING,
    DISCOVERING,
    INITIALIZING,
    CONNECTED,
    DISCONNECTING
}
