package com.talvario.sdk.types;

/**
 * A manager call that must be made on the main thread was made on another one.
 */
public class NotMainThreadException extends IllegalStateException {
    public NotMainThreadException() {
        super("must be called on the main thread");
    }
}
