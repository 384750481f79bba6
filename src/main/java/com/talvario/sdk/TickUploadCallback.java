package com.talvario.sdk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Told when a tick upload sync ends; needsReschedule is true when files or notifications are
 * still waiting. Each callback carries an id that the upload log lines name.
 */
public abstract class TickUploadCallback {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public final int id = nextId.getAndIncrement();

    public abstract void finished(boolean needsReschedule);
}
