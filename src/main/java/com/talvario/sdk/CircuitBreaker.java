package com.talvario.sdk;

/**
 * Stops requests to a failing server: after FAILURES_TO_OPEN server errors (5xx) in a row the
 * circuit opens and no request is made for OPEN_MS; then requests are tried again.
 */
public class CircuitBreaker {
    private static final String TAG = "CircuitBreaker";
    public static final int FAILURES_TO_OPEN = 5;
    public static final long OPEN_MS = 30 * 1000;
    private static CircuitBreaker instance;

    private int failures = 0;
    private long openUntil = 0;

    private CircuitBreaker() {
    }

    public static synchronized CircuitBreaker get(InternalConfiguration internalConfiguration) {
        if (instance == null) {
            instance = new CircuitBreaker();
        }
        return instance;
    }

    public synchronized boolean isCircuitClosed() {
        return Clock.elapsedRealtime() >= openUntil;
    }

    public synchronized void onServerRequestComplete(int httpCode) {
        if (httpCode >= 500) {
            failures++;
            if (failures >= FAILURES_TO_OPEN) {
                CLog.w(TAG, "opening circuit after " + failures + " server errors");
                openUntil = Clock.elapsedRealtime() + OPEN_MS;
                failures = 0;
            }
        } else {
            failures = 0;
        }
    }
}
