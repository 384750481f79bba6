package com.talvario.sdk;

import android.os.SystemClock;

/**
 * The SDK's one source of time, so every timestamp it records comes from the same clocks.
 */
public class Clock {
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
