package com.talvario.sdk.types;

/**
 * Receives the outcome of a request run by the RemoteTaskScheduler. post gets the response (also a
 * failed one); enqueued says the request is queued to run, skipped that it was not run because an
 * equal one is pending or a recent result is still fresh, and deauthorized that the server no
 * longer accepts the session.
 */
public interface QueuedNetworkCallback<T> {
    void post(T result);

    default void enqueued() {
    }

    default void skipped() {
    }

    default void deauthorized(T result) {
    }
}
