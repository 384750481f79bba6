package com.talvario.sdk.types;

/**
 * Told how a self-authentication ended: success, or the HTTP code it failed with (0 without an
 * answer).
 */
public interface SelfAuthCallback {
    void onSuccess();

    void onFailure(int code);
}
