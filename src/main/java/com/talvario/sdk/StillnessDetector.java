/*
 * Keeps a debounced flag for whether the phone is still and broadcasts each change locally.
 * Device-idle broadcasts (API 23 and up) and other callers report still or not still.
 * updateStillness drops a move to still that comes within five minutes of the last report, and on
 * leaving stillness it enqueues a WorkManager job that waits for device idle. The scheduled flag
 * and the unique work name with KEEP stop a second idle job from being queued while one is
 * pending; fields are read and written under the instance lock.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.work.ExistingWorkPolicy;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.UserActivityTransitionType;

import java.util.concurrent.TimeUnit;

/**
 * Use various idle indicators to determine if phone appears idle.
 */
public class StillnessDetector {
    private static final String TAG = "StillnessDetector";

    /**
     * lastChangeTime of 0 means no report yet, which lets the first move to still through without
     * waiting.
     */
    private boolean still = false;
    private long lastChangeTime = 0;
    private static StillnessDetector s;
    public static final long MIN_STILL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Source of a stillness report, stored with the state and logged; setStill always passes IDLE,
     * and the other values come from setNotStill callers.
     */
    public enum Trigger {
        IDLE, GEOFENCE, BLUETOOTH, LOCATION_PROVIDER, POWER, USER_PRESENT,
        NETWORK, TAG_DISCONNECT, BT_AUTO, APP_FG,
        SCREEN_ON, SCREEN_OFF,
        USER_ACTIVITY,
        SERVICE_LAUNCH,
        ;
    }

    private Trigger trigger;

    /**
     * Set by scheduleIdleWork and cleared here only through setScheduled, so once set, later
     * scheduling calls return null until it is reset.
     */
    private boolean scheduled = false;
    private boolean inDrivingTransition = false;
    private final Context context;
    private final ScreenState screenState;
    private final LocalBroadcastManager localBroadcastManager;

    public StillnessDetector(Context context, ScreenState screenState, LocalBroadcastManager localBroadcastManager) {
        this.context = context;
        this.screenState = screenState;
        this.localBroadcastManager = localBroadcastManager;

        // Device idle mode and its broadcast exist from API 23; entering idle asks setStill, while
        // leaving idle is not acted on here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter iF = new IntentFilter();
            iF.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isDeviceIdleMode()) {
                        setStill();
                    }
                }
            }, iF);
        }
    }

    public static synchronized void setInstance(StillnessDetector stillnessDetector) {
        s = stillnessDetector;
    }

    public static synchronized StillnessDetector get(Context context) {
        if (s == null) {
            // The application context is used so the long-lived singleton and its registered
            // receiver do not hold a shorter-lived context.
            Context appCtx = context.getApplicationContext();
            StillnessDetector detector = new StillnessDetector(appCtx, new ScreenState(appCtx), LocalBroadcastManager.getInstance(appCtx));
            setInstance(detector);
        }
        return s;
    }

    public synchronized boolean isInDrivingTransition() {
        return inDrivingTransition;
    }

    public synchronized boolean isStill() {
        return still;
    }

    /**
     * Schedule work to be run when the phone is Idle.
     *
     * @return the enqueued work request, or null if the work was already scheduled
     */
    public EnqueuedWorkRequest scheduleIdleWork() {
        // Test-and-set under the lock so concurrent callers enqueue at most one request; the
        // WorkManager call runs outside the lock.
        synchronized (this) {
            if (scheduled) {
                CLog.i(TAG, "already scheduled");
                return null;
            }
            scheduled = true;
        }
        CLog.i(TAG, "schedule device idle");
        OneTimeWorkRequest request = buildIdleWorkRequest();
        Operation requestSpec = WorkManager.getInstance(this.context)
            .enqueueUniqueWork(TAG, ExistingWorkPolicy.KEEP, request);
        return new EnqueuedWorkRequest(request.getId(), requestSpec);
    }

    public void setNotStill(Trigger t) {
        updateStillness(false, t);
    }

    /**
     * Mark the phone as still (Idle) unless the screen is on, the service is running,
     * a trip is active or a driving transition is in progress.
     */
    public void setStill() {
        if (screenState.isScreenOn()) {
            CLog.di(TAG, "IdleJob", "reported idle, but screen on");
            return;
        }

        if (CmtService.isRunning()) {
            CLog.di(TAG, "IdleJob", "reported idle, but service running");
            return;
        }

        if (CmtService.isInDrive()) {
            CLog.di(TAG, "IdleJob", "reported idle, but trip active");
            return;
        }

        if (isInDrivingTransition()) {
            CLog.di(TAG, "IdleJob", "reported idle, but in driving transition");
            return;
        }

        // Reached only when the screen is off, the service is not running, no trip is active and
        // no driving transition is in progress.
        updateStillness(true, Trigger.IDLE);
    }

    public synchronized void onUserActivityTransition(UserActivityTransition userActivityTransition) {
        // Only ENTER sets the flag; any other transition type clears it.
        this.inDrivingTransition = userActivityTransition.transitionType == UserActivityTransitionType.ENTER;
    }

    private void updateStillness(boolean u, Trigger t) {
        long now = Clock.now();
        boolean current;
        long lastChange;
        Trigger lastTrigger;
        synchronized (this) {
            current = this.still;
            lastChange = this.lastChangeTime;
            lastTrigger = trigger;
        }
        // Same state as before: trigger and timestamp are still refreshed and nothing is
        // broadcast, so repeated reports push the five-minute window forward; a log line appears
        // only when the trigger differs.
        if (current == u) {
            if (!t.equals(lastTrigger)){
                CLog.i(TAG, "no change, remaining still=" + u + " trigger=" + t);
            }
            synchronized (this) {
                this.trigger = t;
                this.lastChangeTime = now;
            }
            return;
        }

        // Example: not still at 0 s and again at 240 s, then idle at 360 s gives diff 120000 ms,
        // under 300000, so still stays false, nothing is recorded and "unstill 120s ago" is
        // logged. A move to not still is never delayed.
        if (u && lastChange != 0) {
            long diff = now - lastChange;
            if (diff < MIN_STILL_MILLIS) {
                CLog.i(TAG, "skipping still for now, unstill " + (diff / 1000) + "s ago");
                return;
            }
        }

        CLog.i(TAG, "still=" + u + " trigger=" + t);
        synchronized (this) {
            this.still = u;
            this.lastChangeTime = now;
            this.trigger = t;
        }
        Intent i = new Intent("com.talvario.ACTION_USER_ACTIVITY_STILL");
        i.putExtra("com.talvario.EXTRA_USER_ACTIVITY_STILL", u);
        localBroadcastManager.sendBroadcast(i);

        // once no longer still, schedule the idle work again
        if (!u) {
            scheduleIdleWork();
        }
    }

    public OneTimeWorkRequest buildIdleWorkRequest() {
        // one-time request for PhoneIsIdleWorker, tagged with TAG and carrying its constraints
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PhoneIsIdleWorker.class);
        builder.addTag(TAG);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // WorkManager runs PhoneIsIdleWorker only once the system reports the device idle; the TAG
        // tag lets the work be queried or cancelled by tag.
        constraintsBuilder.setRequiresDeviceIdle(true);
        builder.setConstraints(constraintsBuilder.build());
        return builder.build();
    }

    public synchronized void setScheduled(boolean s) {
        scheduled = s;
    }
}
