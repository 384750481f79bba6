package com.talvario.sdk.internal.types;

/**
 * How a synchronous backend request ended: answered, not reachable, or failed before sending.
 */
public enum NetworkResultStatus {
    SUCCESS,
    NETWORK_FAILURE,
    LOCAL_FAILURE
}
