package com.talvario.sdk;

/**
 * Thrown inside the tag connection thread when the connection is being torn down, to leave the
 * step in progress.
 */
public class TagConnectionAbortedException extends Exception {
    public TagConnectionAbortedException(String message) {
        super(message);
    }
}
