/*
 * Immutable request that carries the authorization code used to refresh a session.
 */
package com.talvario.sdk.types;

public class RefreshSessionRequest {

    public final String authCode;

    public RefreshSessionRequest(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public String toString() {
        // Prints "***" in place of any non-null code, so logs never show it; only a missing code
        // appears as "null".
        return "RefreshSessionRequest{" +
                "authCode=" + (authCode == null ? "null" : "***") +
                '}';
    }
}
