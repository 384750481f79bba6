package com.talvario.sdk.internal.types;

/**
 * The session key the backend issued for a tag (Base64) and the hash the tag reports for it.
 */
public class TagSessionKey {
    public final String sessionKey;
    public final int sessionKeyHash;

    public TagSessionKey(String sessionKey, int sessionKeyHash) {
        this.sessionKey = sessionKey;
        this.sessionKeyHash = sessionKeyHash;
    }

    @Override
    public String toString() {
        return Integer.toHexString(sessionKeyHash);
    }
}
