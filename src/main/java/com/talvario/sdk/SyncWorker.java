/*
 * WorkManager job for sync: the constructor initializes the SDK and fetches shared helpers, then
 * doWork runs an anomaly check, records the sync, stops when logged out, registers a SyncCallback
 * with Syncher and, for recurring runs, schedules log and trip uploads.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncWorker extends Worker {

    private static final String TAG = "SyncWorker";

    private final SyncTracker tracker;
    private final Syncher syncher;
    private final CoreEnv env;
    private final TickUploader tickUploader;
    private final AnomalyChecker anomalyChecker;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        Context ctx = context.getApplicationContext();

        Sdk.init(ctx, TAG);
        this.env = new DefaultCoreEnv(ctx);
        this.anomalyChecker = AnomalyChecker.get(ctx);
        this.tracker = SyncTracker.get(env);
        this.syncher = Syncher.get(env.getContext());
        this.tickUploader = TickUploader.get(env.getContext());
    }

    public @NonNull ListenableWorker.Result doWork() {

        // A missing or non-boolean IS_RECURRING counts as false.
        Object isRecurringObject = getInputData().getKeyValueMap().get("IS_RECURRING");
        boolean isRecurring = false;
        if (isRecurringObject instanceof Boolean) {
            isRecurring = (Boolean) isRecurringObject;
        }
        CLog.i(TAG, "doWork isRecurring=" + isRecurring);

        anomalyChecker.checkNow(TAG);
        tracker.recordSync(TAG);

        // Failure rather than Retry, so WorkManager does not retry; the anomaly check and sync
        // record have already run.
        if (!env.getUserManager().isAuthenticated()) {
            // can't sync if not logged in
            return new ListenableWorker.Result.Failure();
        }

        // AtomicBoolean gives the anonymous callback a holder it can write to.
        final AtomicBoolean syncFailed = new AtomicBoolean(false);

        // Copy needed because isRecurring is reassigned and an anonymous class can capture only
        // effectively final locals.
        boolean finalIsRecurring = isRecurring;
        SyncCallback callback = new SyncCallback() {
            @Override
            public void finished(boolean needsRetry) {
                // Recurring runs always clear the flag, so they never return Retry.
                if (finalIsRecurring) {
                    syncFailed.set(false);
                } else {
                    syncFailed.set(needsRetry);
                }
            }
        };

        syncher.addCallback(callback);
        if (isRecurring) {
            CLog.scheduleUpload(env.getContext());
            tickUploader.scheduleTripUpload(true);
        }

        // Retry only when the callback has already set the flag by this point.
        if (syncFailed.get()) {
            CLog.i(TAG, "Sync done: will retry. isRecurring=" + isRecurring);
            return new ListenableWorker.Result.Retry();
        } else {
            CLog.i(TAG, "Sync done: success. isRecurring=" + isRecurring);
            return new ListenableWorker.Result.Success();
        }
    }
}
