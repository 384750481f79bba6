package com.talvario.sdk;

/**
 * When the background sync last ran and from where, kept in Sp for diagnostics.
 */
public class SyncTracker {

    private static SyncTracker instance;

    private final CoreEnv env;

    private SyncTracker(CoreEnv env) {
        this.env = env;
    }

    public static synchronized SyncTracker get(CoreEnv env) {
        if (instance == null) {
            instance = new SyncTracker(env);
        }
        return instance;
    }

    public void recordSync(String source) {
        env.getSp().edit()
                .putLong("SYNC_TRACKER_LAST_SYNC_MILLIS", Clock.now())
                .putString("SYNC_TRACKER_LAST_SYNC_SOURCE", source)
                .apply();
    }
}
