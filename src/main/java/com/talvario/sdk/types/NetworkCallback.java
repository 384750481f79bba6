package com.talvario.sdk.types;

/**
 * A QueuedNetworkCallback that only needs the result.
 */
public interface NetworkCallback<T> extends QueuedNetworkCallback<T> {
    String TAG = "NetworkCallback";
}
