// Stand-in for Google Analytics (play-services-analytics; its -impl is not served): trackers hand
// their hits here, where they are logged. Nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private final Context context;
    private boolean dryRun;
    private int localDispatchPeriod = 1800;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new GoogleAnalytics(application);
        }
        return instance;
    }

    /** Dry-run hits are logged like the others, marked as dry run. */
    public synchronized void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** Seconds between dispatches; kept for the log, as nothing is dispatched. */
    public synchronized void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
        Log.i(TAG, "local dispatch period " + seconds + " s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void record(Map<String, String> hit) {
        Log.i(TAG, (dryRun ? "dry run hit " : "hit ") + hit
                + " (dispatch period " + localDispatchPeriod + " s)");
    }
}
