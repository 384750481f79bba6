package com.talvario.sdk.types;

/**
 * Whether the trip recording service is running.
 */
public enum ServiceRunningState {
    RUNNING,
    NOT_RUNNING
}
