package com.talvario.sdk.types;

import com.talvario.sdk.Clock;

/**
 * Temporary AWS credentials for uploading tick files to S3, as the server issued them. One set
 * is kept for the process until it expires or an upload rejects it.
 */
public class AwsTokens extends AppServerResponse {
    public String accessKey;
    public String secretKey;
    public String sessionToken;
    /** Epoch ms. */
    public long expiration;

    private static AwsTokens current;

    /**
     * The kept tokens, or null when none are held or they expired.
     */
    public static synchronized AwsTokens get() {
        if (current != null && current.expiration > 0 && current.expiration <= Clock.now()) {
            current = null;
        }
        return current;
    }

    public static synchronized void set(AwsTokens tokens) {
        current = tokens;
    }

    public static synchronized void invalidate() {
        current = null;
    }
}
