package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;
import com.talvario.sdk.types.ServiceState;

/**
 * The recording service's state when it changed.
 */
public class ServiceStateTuple {
    public final ServiceState state;
    public final long ts;

    public ServiceStateTuple(ServiceState state) {
        this.state = state;
        this.ts = Clock.now();
    }
}
