/*
 * Captures the parts of an OkHttp Response worth logging: the path, the status, whether it came
 * from the cache, and the send and receive times.
 */
package com.talvario.sdk.types;

import okhttp3.Response;

/**
 * One finished request, published by PassThruRequester to its event subscribers.
 */
public class NetworkRequestEvent {
    public final String path;
    public final int httpCode;
    public final boolean fromCache;
    public final long sentAtMillis;
    public final long receivedAtMillis;

    public NetworkRequestEvent(Response response, String path) {
        this.path = path;
        this.httpCode = response.code();
        // OkHttp leaves networkResponse null only when the cache answered alone, so a cached
        // answer that was checked again over the network counts as not from cache.
        this.fromCache = response.networkResponse() == null;
        this.sentAtMillis = response.sentRequestAtMillis();
        this.receivedAtMillis = response.receivedResponseAtMillis();
    }

    @Override
    public String toString() {
        // ms is the round trip; for example, sent at 1000 and received at 1250 gives ms=250.
        return "NetworkRequestEvent{path='" + path + "', httpCode=" + httpCode + ", fromCache=" + fromCache
                + ", ms=" + (receivedAtMillis - sentAtMillis) + "}";
    }
}
