// Stand-in for Firebase JobDispatcher (not served): when a job runs, in seconds after scheduling.
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final Trigger NOW = new Trigger(0, 0);

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("bad window " + windowStart + ".." + windowEnd);
        }
        return new Trigger(windowStart, windowEnd);
    }

    /** Seconds between runs of a recurring job: the window start, or its end if it starts at 0. */
    int period() {
        return windowStart > 0 ? windowStart : windowEnd;
    }
}
