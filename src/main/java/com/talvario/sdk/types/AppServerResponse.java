package com.talvario.sdk.types;

/**
 * Base of every app server response. isSuccess and httpCode are set by the network layer (not
 * read from the body), errorResult holds the server's error when the call failed, and rawBody the
 * body as received.
 */
public class AppServerResponse {
    public transient boolean isSuccess;
    public transient int httpCode;
    public transient AppServerResponseException errorResult;
    public transient String rawBody;
    /**
     * Set when the response was served from the local cache rather than the network.
     */
    private transient boolean cached;

    public AppServerResponse() {
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    public String toString() {
        return "AppServerResponse{isSuccess=" + isSuccess + ", httpCode=" + httpCode
                + ", cached=" + cached + ", errorResult=" + errorResult + "}";
    }
}
