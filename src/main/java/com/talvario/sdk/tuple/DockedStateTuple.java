package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

/**
 * The dock state from the ACTION_DOCK_EVENT broadcast.
 */
public class DockedStateTuple {
    public final int dockState;
    public final long ts;

    public DockedStateTuple(int dockState) {
        this.dockState = dockState;
        this.ts = Clock.now();
    }
}
