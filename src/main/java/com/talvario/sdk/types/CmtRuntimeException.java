package com.talvario.sdk.types;

/**
 * An SDK or app programming error (a wrong argument or a method a subclass must override).
 */
public class CmtRuntimeException extends RuntimeException {
    public CmtRuntimeException(String message) {
        super(message);
    }
}
