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

    /**
     * The bytes as lower-case hex, two digits each, e.g. "0a1b"; null gives "null".
     */
    public static String getHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
