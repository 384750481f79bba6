package com.talvario.sdk.types;

/**
 * Signs in with a PIN, for the user given by email or by account id.
 */
public class AuthPinRequest {
    public final String pin;
    public String email;
    public String accountId;

    public AuthPinRequest(String pin) {
        this.pin = pin;
    }

    public AuthPinRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public AuthPinRequest withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    @Override
    public String toString() {
        return "AuthPinRequest{email='" + email + "', accountId='" + accountId + "'}";
    }
}
