package com.talvario.sdk.util;

/**
 * Text helpers of the SDK.
 */
public class StringUtils {
    /**
     * A sensitive value cut down for logs: its first four characters, "..." and its length, e.g.
     * "abcd...(32)"; values of up to four characters become "...".
     */
    public static String getShortenedString(String value) {
        if (value == null) {
            return null;
        }
        if (value.length() <= 4) {
            return "...";
        }
        return value.substring(0, 4) + "...(" + value.length() + ")";
    }
}
