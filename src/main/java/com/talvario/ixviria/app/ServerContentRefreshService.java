/*
 * Schedules and runs a background job through the Firebase JobDispatcher that calls
 * MarketingMaterialsManager's background fetch. refreshNow and refreshPeriodic both go through
 * schedule, which gives immediate jobs a "-now" tag suffix and periodic ones the bare TAG.
 * onStartJob tells the two apart by that tag. The fetch runs in DailyRefreshTask off the main
 * thread, and its onPostExecute reports the job finished.
 */
package com.talvario.ixviria.app;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.sdk.CLog;
import com.talvario.sdk.Sdk;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

public class ServerContentRefreshService extends JobService {

    public static final String TAG = "ServerContentRefreshService";

    public static void refreshNow(Context context) {
        schedule(context, true);
        CLog.v(TAG,"refreshNow: scheduled");
    }

    public static void refreshPeriodic(Context context) {
        schedule(context, false);
        CLog.v(TAG,"refreshPeriodic: scheduled");
    }

    private static void schedule(Context context, boolean now) {
        CLog.v(TAG,"schedule isNow="+now);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Separate tags let an immediate job coexist with the periodic one instead of being
        // dropped by the no-replace rule below.
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(ServerContentRefreshService.class)
                // uniquely identifies the job
                .setTag(TAG + (now ? "-now" : ""))
                // recurring unless run immediately
                .setRecurring(!now)
                // persist past a device reboot
                .setLifetime(Lifetime.FOREVER)
                // budget fuzzy window from 12 to 24 hours
                .setTrigger(now ? Trigger.NOW : Trigger.executionWindow(12 * 60 * 60, 24 * 60 * 60))
                // don't overwrite an existing job with the same tag
                .setReplaceCurrent(false)
                .setConstraints(
                        // any acceptable connection works fine
                        Constraint.ON_ANY_NETWORK
                )
                .build();

        dispatcher.schedule(myJob);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        // Sdk.init runs before logging and before the task starts, since the job can begin without
        // any activity having run.
        Sdk.init(this, TAG);
        if (job.getTag().equals(TAG)) {
            CLog.i(TAG,"onStartJob: periodic refresh");
        } else {
            CLog.i(TAG,"onStartJob: immediate refresh");
        }

        DailyRefreshTask daily = new DailyRefreshTask(this, job);
        daily.execute();

        // Returning true keeps the job open while the task works; DailyRefreshTask must call
        // jobFinished, which it does in onPostExecute without asking for a reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Answers the question: "Should this job be retried?"
        return false;
    }

    /**
     * Holds the service and the job parameters so the background fetch can report completion on
     * the main thread afterwards.
     */
    public static class DailyRefreshTask extends AsyncTask<Void, Void, Void> {

        private final JobService jobService;
        private final JobParameters jobParameters;

        public DailyRefreshTask(JobService jobService, JobParameters jobParameters) {
            this.jobService = jobService;
            this.jobParameters = jobParameters;
        }

        @Override
        public Void doInBackground(Void... params) {
            MarketingMaterialsManager mm = MarketingMaterialsManager.get(jobService);
            mm.fetchOnBackgroundThread();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            jobService.jobFinished(jobParameters, false);
        }
    }
}
