/*
 * Runs as a WorkManager job that marks the stillness detector still and then asks whether it is.
 * If the answer is true, the scheduled flag is cleared and the job succeeds. Otherwise it returns
 * Retry, so WorkManager runs the job again under its backoff policy.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Work Manager worker that checks whether the phone is still.
 */
public class PhoneIsIdleWorker extends Worker {

    private static final String TAG = "PhoneIsIdleWorker";
    public Context context;

    public PhoneIsIdleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Initializes the SDK first, because the worker can run in a process where nothing else
        // has done so yet.
        Sdk.init(context, TAG);
        StillnessDetector stillDetector = StillnessDetector.get(context);
        stillDetector.setStill();
        boolean stillish = stillDetector.isStill();
        CLog.i(TAG, "doWork: isStill=" + stillish + " Work id: " + this.getId());
        if (stillish) {
            stillDetector.setScheduled(false);
            return new ListenableWorker.Result.Success();
        }
        return new ListenableWorker.Result.Retry();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        CLog.w(TAG, "onStopped Work id: " + this.getId());
    }
}
