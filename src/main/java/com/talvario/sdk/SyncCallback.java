package com.talvario.sdk;

/**
 * Told when a sync ends; needsReschedule is true when uploads are still waiting.
 */
public interface SyncCallback {
    void finished(boolean needsReschedule);
}
