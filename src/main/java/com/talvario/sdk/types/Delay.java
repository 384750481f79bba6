package com.talvario.sdk.types;

/**
 * How a pull may be scheduled: NONE runs it now, OK lets the scheduler skip it while an earlier
 * result of the same request is still fresh, FORCED runs it now whatever was fetched before.
 */
public enum Delay {
    NONE,
    OK,
    FORCED
}
