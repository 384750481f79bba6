package com.talvario.sdk.types;

/**
 * An SDK method was called with an argument it cannot take.
 */
public class CmtRuntimeException extends RuntimeException {
    public CmtRuntimeException(String message) {
        super(message);
    }
}
