/*
 * Detects a trip service launch that never completes. ServiceManager calls onLaunchRequested,
 * which arms, or re-arms, a 25-second task on the main looper. onServiceStarted or
 * onServiceStopSelf cancels that task, and onServiceStarted also clears the persisted
 * launch-required flag. If the task fires while the service is still not running, it sets that
 * flag and asks AnomalyChecker to check right away.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.util.Sp;

public class ServiceWatchdog {
    private static final String TAG = "ServiceWatchdog";
    private static ServiceWatchdog instance;
    private final Context context;
    private final Handler handler;
    /**
     * Only decides whether the start and stop callbacks log. Cancelling the task does not depend
     * on it.
     */
    private boolean launchPending = false;

    private final Runnable watchdogTask = new Runnable() {
        @Override
        public void run() {
            // Covers a service that came up without sending its start callback: the run is ignored
            // and the flag is left unchanged.
            if (CmtService.isRunning()) {
                CLog.e(TAG, "Launch watchdog fired but service running");
                return;
            }
            CLog.w(TAG, "Launch Failed");
            SharedPreferences sp = Sp.get(context);
            sp.edit().putBoolean(AnomalyChecker.appLaunchRequiredFlagKey, true).apply();
            AnomalyChecker.get(context).checkNow(TAG);
        }
    };

    public void onServiceStarted() {
        if (launchPending) {
            CLog.i(TAG, "onStarted");
            launchPending = false;
        }
        // The task is removed whether or not a launch was pending.
        handler.removeCallbacks(watchdogTask);
        SharedPreferences sp = Sp.get(context);
        sp.edit().remove(AnomalyChecker.appLaunchRequiredFlagKey).apply();
    }

    public void onServiceStopSelf() {
        if (launchPending) {
            CLog.i(TAG, "onStopSelf");
            launchPending = false;
        }
        handler.removeCallbacks(watchdogTask);
    }

    private ServiceWatchdog(Context context) {
        this.context = context.getApplicationContext();
        // Using the main looper makes the task run on the main thread whatever thread requested
        // the launch.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized ServiceWatchdog getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceWatchdog(context);
        }
        return instance;
    }

    public void onLaunchRequested() {
        launchPending = true;
        CLog.i(TAG, "onLaunchRequested");
        // Removing the task first moves the deadline on each repeat call. Requests at 0 s and 10 s
        // make the task fire at 35 s, not 25 s.
        handler.removeCallbacks(watchdogTask);
        // If that service is not start within the hard-coded number of millis
        // then we declare a launch failure:
        handler.postDelayed(watchdogTask, 25000);
    }
}
