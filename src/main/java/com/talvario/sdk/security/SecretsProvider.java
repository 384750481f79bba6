package com.talvario.sdk.security;

/**
 * Gives the secrets that identify the signed-in user to the server.
 */
public interface SecretsProvider {
    String getSessionId();

    String getUserSecret();
}
