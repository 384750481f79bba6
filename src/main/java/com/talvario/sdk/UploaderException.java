package com.talvario.sdk;

/**
 * An upload that failed for a reason other than the network (bad URL, client error).
 */
public class UploaderException extends Exception {
    public UploaderException(String message) {
        super(message);
    }
}
