package com.talvario.sdk.types;

/**
 * Whether tag connections are authorized: never, when the tag asks for it, or always (a tag that
 * cannot be authorized is refused).
 */
public enum TagEncryptionMode {
    NEVER,
    OPTIONAL,
    ALWAYS
}
