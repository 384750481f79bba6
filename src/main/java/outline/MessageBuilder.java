package outline;

import com.talvario.sdk.CLog;

/**
 * Log message helpers: build a message and log it at info.
 */
public class MessageBuilder {
    public static void appendAndLog(StringBuilder builder, int value, String tag) {
        CLog.i(tag, builder.append(value).toString());
    }
}
