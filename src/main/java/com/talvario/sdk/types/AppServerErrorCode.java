package com.talvario.sdk.types;

/**
 * Error codes the app server returns in "error_code". The key is the number on the wire and the
 * index into the app's appserver_error_*_strings arrays. Codes 1 and 7 report a conflict that the
 * app refines by the conflicting fields.
 */
public enum AppServerErrorCode {
    INTERNAL_ERROR(0),
    ALREADY_REGISTERED(1),
    ACCOUNT_NOT_FOUND(3),
    INVALID_PIN(4),
    PIN_EXPIRED(5),
    UNIQUENESS_FAILURE(7),
    POLICY_NOT_UNIQUE(8),
    SESSION_EXPIRED(21);

    private final int key;

    AppServerErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * The code with this key, or null when the key is unknown.
     */
    public static AppServerErrorCode fromKey(int key) {
        for (AppServerErrorCode code : values()) {
            if (code.key == key) {
                return code;
            }
        }
        return null;
    }
}
