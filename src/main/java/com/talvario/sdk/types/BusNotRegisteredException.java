package com.talvario.sdk.types;

/**
 * A manager was used before its registerBus.
 */
public class BusNotRegisteredException extends IllegalStateException {
    public BusNotRegisteredException() {
        super("manager is not registered on the bus");
    }
}
