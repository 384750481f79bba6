package com.talvario.sdk.util;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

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
     * The UUID's 16 bytes, most significant first.
     */
    public static byte[] getBytes(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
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

    // For log lines of the recording side (SDK background).

    /**
     * The items in order, comma-separated, in brackets; "null" for no list.
     */
    public static String getString(java.util.List<?> list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(list.get(i));
        }
        return sb.append("]").toString();
    }

    /**
     * The intent's action and its extras.
     */
    public static String getString(android.content.Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        android.os.Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(" ").append(key).append("=").append(extras.get(key));
            }
        }
        return sb.toString();
    }

    /**
     * A colour int as HTML hex: "#RRGGBB", or "#AARRGGBB" with the alpha byte.
     */
    public static String getColorHEXString(int color, boolean withAlpha) {
        return withAlpha ? String.format("#%08X", color) : String.format("#%06X", 0xFFFFFF & color);
    }
}
