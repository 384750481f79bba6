package com.talvario.sdk;

import java.io.File;

/**
 * A closed tick file waiting for upload. Its name starts with the epoch second it was opened
 * ("<seconds>_<n>.json"); files sort oldest first.
 */
public class TickFile implements Comparable<TickFile> {
    public final File file;
    /** Epoch seconds. */
    public final long timestamp;

    private TickFile(File file, long timestamp) {
        this.file = file;
        this.timestamp = timestamp;
    }

    /**
     * Null when the name does not start with a timestamp.
     */
    public static TickFile fromFile(File file, String tag) {
        String name = file.getName();
        int end = 0;
        while (end < name.length() && Character.isDigit(name.charAt(end))) {
            end++;
        }
        if (end == 0 || !file.isFile()) {
            CLog.w(tag, "not a tick file: " + name);
            return null;
        }
        try {
            return new TickFile(file, Long.parseLong(name.substring(0, end)));
        } catch (NumberFormatException e) {
            CLog.w(tag, "not a tick file: " + name);
            return null;
        }
    }

    @Override
    public int compareTo(TickFile other) {
        int c = Long.compare(timestamp, other.timestamp);
        return c != 0 ? c : file.getName().compareTo(other.file.getName());
    }
}
