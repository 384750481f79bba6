/*
 * Error handler for the same job: it logs the job tag, the requested-configuration value and the
 * throwable at error level. It then calls service.finish with the job's parameters.
 */
package app.listeners.configuration;

import com.talvario.ixviria.app.configuration.FetchClientConfigService;
import com.talvario.sdk.CLog;

import com.firebase.jobdispatcher.JobParameters;

import io.reactivex.functions.Consumer;

public final class ConfigSyncErrorConsumer implements Consumer<Throwable> {

    public final FetchClientConfigService service;
    public final String jobTag;
    public final JobParameters callback;

    public ConfigSyncErrorConsumer(
            final FetchClientConfigService service,
            final String jobTag,
            final JobParameters callback) {
        this.service = service;
        this.jobTag = jobTag;
        this.callback = callback;
    }

    @Override
    public final void accept(final Throwable throwable) {
        CLog.e("FetchClientConfigService", "Job tag:  [" + jobTag + "] Errors in backgroud synch: "
                + FetchClientConfigService.mRequestedConfigConfiguration, throwable);
        // Because this consumer and the success one both end with finish, either outcome of the
        // fetch ends the job the same way.
        service.finish(callback);
    }
}
