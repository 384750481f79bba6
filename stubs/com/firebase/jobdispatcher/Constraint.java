// Stand-in for Firebase JobDispatcher (not served): conditions a job run waits for.
package com.firebase.jobdispatcher;

public final class Constraint {
    /** The run waits until some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
