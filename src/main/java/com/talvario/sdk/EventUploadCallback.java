package com.talvario.sdk;

/**
 * Told when an event upload pass ends; retry is true when messages are still waiting.
 */
public interface EventUploadCallback {
    void finished(boolean retry);
}
