package com.talvario.sdk.types;

/**
 * Whether a tag is connected, as TagConnectionStatusObserver reports it.
 */
public enum TagConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
