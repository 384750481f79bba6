/*
 * A single instance keeps a repeating check on the main looper every five minutes between start
 * and stop; each check reads the restartable trip record and only logs a warning when its last
 * activity is older than one period.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Watches a recording trip: every few minutes it checks that locations still arrive, and logs
 * when the trip has gone quiet (the lifecycle manager then ends it).
 */
public class TripMonitor {

    private static final String TAG = "TripMonitor";
    private static final long CHECK_PERIOD_MS = TimeUnit.MINUTES.toMillis(5);

    private static TripMonitor instance;

    private final CoreEnv env;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            TripRecord record = DriveDb.get(env.getContext()).getRestartableTrip();
            // Example: a lastActivityTs seven minutes back gives 420000 ms, which is over 300000,
            // so the log reads "no location for 420 s".
            if (record != null && Clock.now() - record.lastActivityTs > CHECK_PERIOD_MS) {
                CLog.w(TAG, "no location for " + (Clock.now() - record.lastActivityTs) / 1000 + " s in trip " + record.driveId);
            }
            synchronized (TripMonitor.this) {
                if (running) {
                    // Removing pending copies before reposting keeps at most one check queued,
                    // even if start posted one while this run was under way.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, CHECK_PERIOD_MS);
                }
            }
        }
    };

    private TripMonitor(CoreEnv env) {
        this.env = env;
    }

    public static synchronized TripMonitor get(CoreEnv env) {
        if (instance == null) {
            instance = new TripMonitor(env);
        }
        return instance;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            handler.postDelayed(check, CHECK_PERIOD_MS);
        }
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(check);
    }
}
