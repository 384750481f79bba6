package com.talvario.sdk.types;

/**
 * A command to a tag could not be carried out (not connected, write failed).
 */
public class TagException extends Exception {
    public TagException(String message) {
        super(message);
    }
}
