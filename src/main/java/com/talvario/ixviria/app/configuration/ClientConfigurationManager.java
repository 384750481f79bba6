/*
 * Holds the active client configuration and one provider per ConfigType, answers typed key lookups
 * through a fallback chain, and schedules background fetches. Lookups start from the active
 * configuration. A user configuration missing a key falls back to the cached remote company
 * configuration, then to the cached embedded one, and the first that holds the key answers. Fetch
 * scheduling records the requested type on FetchClientConfigService and queues two Firebase
 * dispatcher jobs: a one-shot catch-up and a repeating refresh. Reads and writes of the active and
 * last-synched configurations go through synchronized methods.
 */
package com.talvario.ixviria.app.configuration;

import android.content.Context;

import com.talvario.ixviria.R;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.ValidationEnforcer;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientConfigurationManager {
    public static final String TAG = "ClientConfigurationManager";

    /**
     * Head of every lookup chain; while it is null every typed getter returns null and hasKey
     * returns false.
     */
    public ClientConfiguration mActiveConfiguration = null;
    /**
     * Becomes active only when useLatestConfig is called.
     */
    public ClientConfiguration mLastSynchedConfiguration = null;
    public final Context mContext;

    public ClientConfigurationManager(Context context) {
        mContext = context;
    }

    public HashMap<ConfigType, ConfigProvider> mConfigProviders = new HashMap<>();

    /**
     * Requires an active configuration to have been set, as does getSynchTime.
     */
    public ConfigType getActiveConfigType() {
        return getActiveConfiguration().getConfigType();
    }

    public synchronized ClientConfiguration getActiveConfiguration() {
        return mActiveConfiguration;
    }

    /**
     * Returns the value from the first configuration in the fallback chain that has the key, or
     * null when none does; getInteger, getJSON and getString follow the same pattern.
     */
    public Boolean getBoolean(String key) {
        ClientConfiguration cfg = getApplicableConfig(key);
        if (cfg != null) {
            return cfg.getBoolean(key);
        }
        return null;
    }

    public int getDefaultFetchIntervalSeconds() {
        return mContext.getResources().getInteger(R.integer.mobile_ui_max_stale_secs);
    }

    public Integer getInteger(String key) {
        ClientConfiguration cfg = getApplicableConfig(key);
        if (cfg != null) {
            return cfg.getInteger(key);
        }
        return null;
    }

    public JSONObject getJSON(String key) {
        ClientConfiguration cfg = getApplicableConfig(key);
        if (cfg != null) {
            return cfg.getJSON(key);
        }
        return null;
    }

    /**
     * Any exception from the chosen configuration, such as a key with no recorded type, is
     * rethrown wrapped in a RuntimeException.
     */
    public Class getKeyPreferredType(String key) {
        try {
            ClientConfiguration config = getApplicableConfig(key);
            if (config != null) {
                return config.getKeyPreferredType(key);
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized ClientConfiguration getLastSynchedConfiguration() {
        return mLastSynchedConfiguration;
    }

    public ConfigProvider getProvider(ConfigType type) {
        return mConfigProviders.get(type);
    }

    public String getString(String key) {
        ClientConfiguration cfg = getApplicableConfig(key);
        if (cfg != null) {
            return cfg.getString(key);
        }
        return null;
    }

    public long getSynchTime() {
        return getActiveConfiguration().getSynchTime();
    }

    public boolean hasKey(String key) {
        return getApplicableConfig(key) != null;
    }

    /**
     * Example: a cached config synched 100 s ago with inSeconds 300 gives dueSecs 200, so the
     * one-shot job runs in about 200 s and the repeating job every 300 s; one synched 400 s ago
     * gives -100, clamped to 0 for an immediate fetch, and no cached config also gives 0. Requires
     * a provider registered for the type.
     */
    public void scheduleFetch(ConfigType type, int inSeconds) {
        ConfigProvider provider = getProvider(type);
        ClientConfiguration cfg = provider.getCachedConfiguration();

        // Set before scheduling because the service reads this static type when each job starts;
        // the type is not stored with the job.
        FetchClientConfigService.setFetchConfigType(type);
        long now = System.currentTimeMillis();
        int dueSecs;
        if (cfg != null) {
            long synchTimeMs = cfg.getSynchTime();
            long dueTimeMs = synchTimeMs + (inSeconds * 1000);
            dueSecs = (int)((dueTimeMs - now) / 1000);
        } else {
            dueSecs = 0;
        }

        //one-shot fetch at the due time, immediately if due or overdue
        int safetyWindowInSecs = Math.max(0, dueSecs);//sanitize negatives
        scheduleFetch(safetyWindowInSecs, false);

        // Replaces any earlier repeating job, since both job kinds use fixed tags with
        // replace-current enabled.
        scheduleFetch(inSeconds, true);
    }

    public synchronized ClientConfigurationManager setActiveConfiguration(ClientConfiguration clientConfig) {
        mActiveConfiguration = clientConfig;
        return this;
    }

    public ClientConfigurationManager setConfigProvider(ConfigType type, ConfigProvider provider) {
        mConfigProviders.put(type, provider);
        return this;
    }

    //Attempt to restore the cached configuration for the given config type
    public boolean tryRestoreCachedConfigToActive(ConfigType type) {
        // Throws when no provider is registered for the type; returns false, leaving the active
        // configuration unchanged, when the provider has nothing cached.
        ConfigProvider provider = mConfigProviders.get(type);
        if (provider != null) {
            ClientConfiguration clientConfig = provider.getCachedConfiguration();
            if (clientConfig != null) {
                setActiveConfiguration(clientConfig);
                return true;
            }
        } else {
            throw new IllegalArgumentException("There is no provider defined for: " + type.name());
        }
        return false;
    }

    /**
     * Keeps the current active configuration when nothing has been synched yet.
     */
    public synchronized ClientConfigurationManager useLatestConfig() {
        if (mLastSynchedConfiguration != null) {
            mActiveConfiguration = mLastSynchedConfiguration;
        }

        return this;
    }

    /**
     * Recursive fallback: a configuration that holds the key is returned directly. Otherwise
     * USER_CONFIG tries the remote company cache and then, by falling through the switch, the
     * embedded cache; REMOTE_COMPANY_CONFIG tries embedded only; EMBEDDED_COMPANY_CONFIG ends the
     * chain with null. Providers for both company types must be registered before a lookup reaches
     * them.
     */
    private ClientConfiguration getApplicableConfig(ClientConfiguration primary, String key) {
        if (primary != null) {
            if (primary.hasKey(key)) {
                return primary;
            } else {
                switch (primary.getConfigType() ) {
                    case EMBEDDED_COMPANY_CONFIG:
                        break;
                    case USER_CONFIG:
                        //search for remote first, embedded will fallthrough
                        ClientConfiguration remoteConfig = getApplicableConfig(getProvider(ConfigType.REMOTE_COMPANY_CONFIG).getCachedConfiguration(), key);
                        if (remoteConfig != null) {
                            return remoteConfig;
                        }
                    //if remote fails, drop to embedded:
                    case REMOTE_COMPANY_CONFIG:
                        ClientConfiguration embeddedClientConfig = getProvider(ConfigType.EMBEDDED_COMPANY_CONFIG).getCachedConfiguration();
                        return (getApplicableConfig(embeddedClientConfig, key));
                }
            }
        }
        return null;
    }

    private ClientConfiguration getApplicableConfig(String key) {
        return getApplicableConfig(getActiveConfiguration(), key);
    }

    public void scheduleFetch(ConfigType type) {
        scheduleFetch(type, getDefaultFetchIntervalSeconds());
    }

    /**
     * Takes the type from the active configuration, so one must be set.
     */
    public void scheduleFetch(int inSeconds) {
        scheduleFetch(mActiveConfiguration.getConfigType(), inSeconds);
    }

    public void scheduleFetch() {
        scheduleFetch(getDefaultFetchIntervalSeconds());
    }

    /**
     * Builds a job tagged with the one-shot or repeating name that runs within a window of
     * inSeconds to inSeconds + 10 seconds, needs any network and is dropped on reboot. Because
     * replace-current is set, a new call with the same tag supersedes the pending job with that
     * tag.
     */
    public void scheduleFetch(int inSeconds, boolean repeating) {
        Context context = mContext;
        GooglePlayDriver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher jobDispatcher = new FirebaseJobDispatcher(driver);

        ValidationEnforcer validationEnforcer = new ValidationEnforcer(jobDispatcher.getValidator());
        String jobName = FetchClientConfigService.ONE_SHORT_JOB_NAME;
        if (repeating) {
            jobName = FetchClientConfigService.REPEATING_JOB_NAME;
        }
        Job.Builder job = new Job.Builder(validationEnforcer).setService(FetchClientConfigService.class).setTag(jobName).setRecurring(repeating).setLifetime(Lifetime.UNTIL_NEXT_BOOT).setTrigger(Trigger.executionWindow(inSeconds, inSeconds + 10)).setReplaceCurrent(true).setConstraints(Constraint.ON_ANY_NETWORK);
        jobDispatcher.schedule(job.build());
    }
}
