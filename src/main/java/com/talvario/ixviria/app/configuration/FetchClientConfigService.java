/*
 * Job service run by the Firebase job dispatcher that refreshes configuration from the provider of
 * one requested ConfigType. The type lives in a single static field, written by
 * ClientConfigurationManager.scheduleFetch and read under the same lock when a job starts, so
 * every pending job uses whichever type was set last. Providers whose fetch is not main-thread
 * safe are fetched asynchronously, with consumers that receive this service and the job
 * parameters; the others are fetched inline.
 */
package com.talvario.ixviria.app.configuration;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.CLog;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import app.listeners.configuration.ConfigFetchSuccessConsumer;
import app.listeners.configuration.ConfigSyncErrorConsumer;

public class FetchClientConfigService extends JobService {
    public final static String TAG = "FetchClientConfigService";
    public static final String ONE_SHORT_JOB_NAME = "FetchClientConfigService_SINGLE";
    public static final String REPEATING_JOB_NAME = "FetchClientConfigService_REPEATING";

    public static ConfigType mRequestedConfigConfiguration = ConfigType.EMBEDDED_COMPANY_CONFIG;
    private static final Object sConfigTypeLock = new Object();
    static public void setFetchConfigType(ConfigType configType) {
        synchronized (sConfigTypeLock) {
            mRequestedConfigConfiguration = configType;
        }
    }

    public FetchClientConfigService() {
    }

    /**
     * Reports completion without asking for a reschedule.
     */
    public void finish(JobParameters jobParameters) {
        jobFinished(jobParameters, false);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        synchronized (sConfigTypeLock) {
            DwApplication application = (DwApplication) getApplication();
            final String tag = jobParameters.getTag();
            if (mRequestedConfigConfiguration != null) {

                CLog.i(TAG, "Executing fetch for " + mRequestedConfigConfiguration);
                // Returning true keeps the job open until the consumers signal completion. The
                // inline branch falls through to false, which marks the job done at once, and its
                // fetched result is not used here.
                if (!application.mClientConfigManager.getProvider(mRequestedConfigConfiguration).fetchIsSafeForMainthread()) {
                    application.mClientConfigManager.getProvider(mRequestedConfigConfiguration).fetchConfiguration(
                            new ConfigFetchSuccessConsumer(this, tag, jobParameters),
                            new ConfigSyncErrorConsumer(this, tag, jobParameters));
                    return true;
                } else {
                    application.mClientConfigManager.getProvider(mRequestedConfigConfiguration).fetchConfiguration();
                }
            }
        }
        return false;
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        // A stopped job is not rescheduled.
        return false;
    }

}
