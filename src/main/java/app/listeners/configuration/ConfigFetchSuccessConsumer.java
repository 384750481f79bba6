/*
 * Success handler for a client configuration fetch run as a scheduled job. When a result arrives,
 * it logs an info line with the job tag and the service's static requested-configuration value. It
 * then calls service.finish with the job's parameters, without using the received configuration.
 */
package app.listeners.configuration;

import com.talvario.ixviria.app.configuration.ClientConfiguration;
import com.talvario.ixviria.app.configuration.FetchClientConfigService;
import com.talvario.sdk.CLog;

import com.firebase.jobdispatcher.JobParameters;

import io.reactivex.functions.Consumer;

public final class ConfigFetchSuccessConsumer implements Consumer<ClientConfiguration> {

    public final FetchClientConfigService service;
    public final String jobTag;
    public final JobParameters callback;

    public ConfigFetchSuccessConsumer(
            final FetchClientConfigService service,
            final String jobTag,
            final JobParameters callback) {
        this.service = service;
        this.jobTag = jobTag;
        this.callback = callback;
    }

    @Override
    public final void accept(final ClientConfiguration configuration) {
        CLog.i("FetchClientConfigService", "Job tag:  [" + jobTag + "] Finished fetch of "
                + FetchClientConfigService.mRequestedConfigConfiguration);
        // The JobParameters captured at construction are handed back, so this completion is tied
        // to the job that started the fetch.
        service.finish(callback);
    }
}
