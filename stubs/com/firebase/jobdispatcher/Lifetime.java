// Stand-in for Firebase JobDispatcher (not served): how long a job stays scheduled. Jobs are kept
// in memory here, so FOREVER jobs end with the process too.
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
