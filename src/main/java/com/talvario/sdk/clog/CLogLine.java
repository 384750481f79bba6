package com.talvario.sdk.clog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One queued log line: when it was logged, its level, who logged it and why, the logging thread
 * and the message. forceFlush asks the writer to flush right after writing it.
 */
public class CLogLine {
    public final long timestamp;
    public final String level;
    public final String whoWhy;
    public final long threadId;
    public final String message;
    public final boolean forceFlush;

    public CLogLine(long timestamp, String level, String whoWhy, long threadId, String message, boolean forceFlush) {
        this.timestamp = timestamp;
        this.level = level;
        this.whoWhy = whoWhy;
        this.threadId = threadId;
        this.message = message;
        this.forceFlush = forceFlush;
    }

    /**
     * The line as it is stored in the device log, in UTC, ending with a newline, e.g.
     * "2020-01-31T12:00:00.000Z INFO (12) CLog: rotate".
     */
    public String format() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new StringBuilder(df.format(new Date(timestamp)))
                .append(' ').append(level)
                .append(" (").append(threadId).append(") ")
                .append(whoWhy).append(": ").append(message)
                .append('\n').toString();
    }

    @Override
    public String toString() {
        return format();
    }
}
