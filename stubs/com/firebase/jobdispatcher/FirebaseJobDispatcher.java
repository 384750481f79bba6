// Stand-in for Firebase JobDispatcher (not served): schedules jobs on the main looper and runs them
// by starting the JobService that the app manifest declares for ACTION_EXECUTE.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseJobDispatcher {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";
    /** Seconds before a job that asked for a reschedule, or found no network, runs again. */
    static final long RETRY_SECONDS = 30;
    private static final int WHAT_RUN = 0x4a4f42;
    /** Scheduled jobs and their pending runs, by tag. */
    private static final Map<String, Job> JOBS = new HashMap<>();
    private static final Map<String, Pending> PENDING = new HashMap<>();

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public JobValidator getValidator() {
        return driver.getValidator();
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder(new ValidationEnforcer(getValidator()));
    }

    /** Returns Driver.SCHEDULE_RESULT_SUCCESS or a driver error code. */
    public int schedule(Job job) {
        return driver.schedule(job);
    }

    static Job findJob(String tag) {
        synchronized (PENDING) {
            return JOBS.get(tag);
        }
    }

    /** Posts a run after delaySeconds; a run pending under the tag stays unless replace is set. */
    static void post(Context context, Job job, long delaySeconds, boolean replace) {
        synchronized (PENDING) {
            Pending old = PENDING.get(job.getTag());
            if (old != null && old.handler.hasMessages(WHAT_RUN, old)) {
                if (!replace) {
                    return;
                }
                old.handler.removeMessages(WHAT_RUN, old);
            }
            Pending pending = new Pending(context.getApplicationContext(), job);
            PENDING.put(job.getTag(), pending);
            JOBS.put(job.getTag(), job);
            Message message = Message.obtain(pending.handler, pending);
            message.what = WHAT_RUN;
            message.obj = pending;
            pending.handler.sendMessageDelayed(message, delaySeconds * 1000L);
        }
    }

    static void retry(Context context, String tag) {
        Job job = findJob(tag);
        if (job != null) {
            post(context, job, RETRY_SECONDS, true);
        }
    }

    private static final class Pending implements Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context;
        final Job job;

        Pending(Context context, Job job) {
            this.context = context;
            this.job = job;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void run() {
            synchronized (PENDING) {
                PENDING.remove(job.getTag(), this);
            }
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            if (job.needsNetwork() && (network == null || !network.isConnected())) {
                post(context, job, RETRY_SECONDS, true);
                return;
            }
            context.startService(new Intent(ACTION_EXECUTE)
                    .setClassName(context, job.service).putExtra(EXTRA_TAG, job.getTag()));
            if (job.recurring) {
                post(context, job, job.trigger.period(), false);
            }
        }
    }
}
