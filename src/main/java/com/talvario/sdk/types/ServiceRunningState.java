package com.talvario.sdk.types;

/**
 * Whether the trip recording service is up.
 */
public enum ServiceRunningState {
    RUNNING,
    NOT_RUNNING
}
