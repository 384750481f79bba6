package com.talvario.sdk.types;

/**
 * A request that ended with an HTTP error status.
 */
public class NetworkException extends Exception {
    public int httpCode;

    public NetworkException(int httpCode) {
        super("HTTP " + httpCode);
        this.httpCode = httpCode;
    }
}
