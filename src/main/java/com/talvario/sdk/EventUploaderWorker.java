/*
 * WorkManager job that initializes the SDK, requires an authenticated user, then asks the shared
 * EventUploader for one upload pass and blocks on a latch until the pass reports back. A Retry
 * result triggers the backoff set up in scheduleUpload.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EventUploaderWorker extends Worker {
    /**
     * Set by the callback on the handler thread and read after the latch await returns, which
     * orders the write before the read.
     */
    public Result result;

    public EventUploaderWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Sdk.init(context, "EventUploaderWorker");
        UserManager um = UserManager.get(context);
        if (!um.isAuthenticated()) {
            CLog.w("EventUploaderWorker", "startWork NOAUTH");
            // An unauthenticated user yields Failure, so the job ends without a retry.
            return new Result.Failure();
        }
        final String id = getId().toString();
        final CountDownLatch latch = new CountDownLatch(1);
        EventUploadCallback callback = new EventUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("EventUploaderWorker", "jobFinished id=" + id + " needsReschedule=" +
                        needsReschedule);
                // needsReschedule true becomes Retry, which WorkManager reschedules with
                // exponential backoff.
                result = needsReschedule ? new Result.Retry() : new Result.Success();
                latch.countDown();
            }
        };

        CoreEnv env = new DefaultCoreEnv(context);
        EventUploader uploader = EventUploader.get(env);
        // The pass runs on the uploader's handler thread while this worker thread blocks below.
        uploader.scheduleCallback(callback, 0);
        try {
            // wait for EventUploadCallback to tell us we're done
            if (!latch.await(10, TimeUnit.MINUTES)) {
                result = new Result.Retry();
            }
        } catch (InterruptedException e) {
            CLog.e("EventUploaderWorker", "doWork", e);

            // interrupted while waiting: report failure
            result = new Result.Failure();
        }
        return result;
    }

    @Override
    public void onStopped() {
        CLog.w("EventUploaderWorker", "onStopped");
    }
}
