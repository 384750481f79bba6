package com.talvario.sdk;

/**
 * Told when the trip detector has handled an event. The id names the event in the detector's log
 * tag; events the detector raises itself carry id 0.
 */
public abstract class CompletionCallback {
    public final int id;

    public CompletionCallback() {
        this(0);
    }

    public CompletionCallback(int id) {
        this.id = id;
    }

    public abstract void done();
}
