package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

/**
 * Logs an uncaught exception through CLog before the previous handler (normally the one that
 * ends the process) sees it. Installing it again is a no-op.
 */
public class CMTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UncaughtException";
    private final Thread.UncaughtExceptionHandler mPrevious;

    private CMTUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    public static synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CMTUncaughtExceptionHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CMTUncaughtExceptionHandler(current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CLog.e(TAG, "uncaught in thread " + thread.getName(), throwable);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
