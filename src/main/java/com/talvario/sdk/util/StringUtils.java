package com.talvario.sdk.util;

import java.util.Map;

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

    /**
     * A map for logs, one "key=value" entry per line inside braces; null gives "null".
     */
    public static String prettyPrintMap(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sb.append("\n  ").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.append(map.isEmpty() ? "}" : "\n}").toString();
    }

    /**
     * A colour int as HTML hex: "#RRGGBB", or "#AARRGGBB" with the alpha byte.
     */
    public static String getColorHEXString(int color, boolean withAlpha) {
        return withAlpha ? String.format("#%08X", color) : String.format("#%06X", 0xFFFFFF & color);
    }
}
