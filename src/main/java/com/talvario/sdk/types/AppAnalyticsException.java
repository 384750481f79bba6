package com.talvario.sdk.types;

/**
 * An analytics event that cannot be logged (it has no action).
 */
public class AppAnalyticsException extends Exception {
    public AppAnalyticsException(String message) {
        super(message);
    }
}
