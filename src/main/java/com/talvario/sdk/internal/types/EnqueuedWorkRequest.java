package com.talvario.sdk.internal.types;

import androidx.work.Operation;

import java.util.UUID;

/**
 * A work request that was handed to WorkManager: its id and the enqueue operation.
 */
public class EnqueuedWorkRequest {
    public final UUID id;
    public final Operation operation;

    public EnqueuedWorkRequest(UUID id, Operation operation) {
        this.id = id;
        this.operation = operation;
    }
}
