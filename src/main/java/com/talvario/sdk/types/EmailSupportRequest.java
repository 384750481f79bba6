package com.talvario.sdk.types;

/**
 * A message to support; email is the reply address, filled from the account when left null.
 */
public class EmailSupportRequest {
    public String email;
    public final String message;

    public EmailSupportRequest(String message) {
        this.message = message;
    }
}
