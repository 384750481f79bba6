// Stand-in for Firebase JobDispatcher (not served): the service a job runs in. The dispatcher
// starts it with ACTION_EXECUTE and the job's tag; it stops itself once no job is running.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JobService extends Service {
    private final Map<String, JobParameters> running = new HashMap<>();
    private int lastStartId;

    /** Called on the main thread. Return true if the work goes on; call jobFinished when done. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when a running job is stopped early. Return true to run it again later. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra(FirebaseJobDispatcher.EXTRA_TAG);
        JobParameters params = null;
        synchronized (running) {
            lastStartId = startId;
            if (tag != null && FirebaseJobDispatcher.ACTION_EXECUTE.equals(intent.getAction())
                    && !running.containsKey(tag)) {
                Job job = FirebaseJobDispatcher.findJob(tag);
                params = job != null ? job : () -> tag;
                running.put(tag, params);
            } else if (running.isEmpty()) {
                stopSelf(startId);
            }
        }
        if (params != null && !onStartJob(params)) {
            jobFinished(params, false);
        }
        return START_NOT_STICKY;
    }

    /** Ends a run; asks for another run after a delay if needsReschedule. Any thread. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (running) {
            if (running.remove(job.getTag()) == null) {
                return;
            }
            if (needsReschedule) {
                FirebaseJobDispatcher.retry(this, job.getTag());
            }
            if (running.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    @Override
    public void onDestroy() {
        List<JobParameters> stopped;
        synchronized (running) {
            stopped = new ArrayList<>(running.values());
            running.clear();
        }
        for (JobParameters job : stopped) {
            if (onStopJob(job)) {
                FirebaseJobDispatcher.retry(this, job.getTag());
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
