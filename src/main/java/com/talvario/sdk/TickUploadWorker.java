/*
 * Runs one tick upload sync from a WorkManager job and blocks the worker thread until the sync's
 * callback reports, so the job's result reflects how the sync ended rather than just that it
 * started.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background trip upload scheduled by TickUploader.scheduleTripUpload: runs one sync and asks for
 * a retry (with the backoff set there) while files or notifications remain.
 */
public class TickUploadWorker extends Worker {

    private static final String TAG = "TickUploadWorker";

    public TickUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Sdk.init(context, TAG);
        // The sync reports through its callback, possibly on another thread, so the latch makes
        // doWork wait for it and the AtomicBoolean carries needsReschedule back safely.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean retry = new AtomicBoolean(false);
        TickUploader.get(context).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                retry.set(needsReschedule);
                latch.countDown();
            }
        });
        try {
            // A sync that has not called back within ten minutes counts as unfinished and the job
            // is retried.
            if (!latch.await(10, TimeUnit.MINUTES)) {
                return Result.retry();
            }
        } catch (InterruptedException e) {
            return Result.retry();
        }
        CLog.i(TAG, "sync done, retry=" + retry.get());
        return retry.get() ? Result.retry() : Result.success();
    }
}
