/*
 * Starts and stops the trip recording service and decides when a start is allowed or needs a
 * backstop. launch looks up the service component in the internal configuration, defaults a null
 * intent to a trip-start action and passes it to launchService. launchService refuses a background
 * start when the process importance is too low, arms ServiceWatchdog for a fresh start, and picks
 * startForegroundService or startService. A local broadcast receiver registered at construction
 * saves the time the app last came to the foreground in persisted preferences.
 * backstopServiceWakeup compares that time with a configured limit and reads a persisted upgrade
 * flag to force a launch, and onServiceLaunched tells the watchdog that the start succeeded.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;

/**
 * Encapsulate logic for starting and stopping the trip recording service
 */
public class ServiceManager implements ServiceLauncher {

    /**
     * Persisted boolean key read by backstopServiceWakeup. When it is true a launch is forced
     * unless the service runs in background mode, and the key is then removed.
     */
    public static String APP_UPGRADED_FLAG_KEY = "APP_UPGRADED_WAKEUP_REQUIRED_FLAG";

    private static final String TAG = "ServiceManager";

    /**
     * Shared instance: the first getInstance call creates it, and later calls ignore their
     * argument.
     */
    private static ServiceManager instance;
    private final CoreEnv env;
    private BroadcastReceiver foregroundReceiver;

    /**
     * The constructor is public, so code can build extra instances, and each one registers its own
     * foreground receiver.
     */
    public ServiceManager(CoreEnv env) {
        this.env = env;
        registerForegroundReceiver();
    }

    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(new DefaultCoreEnv(context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * If the Context overload already created the instance, the env passed here is ignored.
     */
    public static synchronized ServiceManager getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new ServiceManager(env);
        }
        return instance;
    }

    private void launchService(Intent intent) {
        // Takes the instance monitor and releases it at once, so a caller on another thread waits
        // until a running backstopServiceWakeup (which is synchronized) has returned. Nothing
        // after this point is guarded by the monitor.
        synchronized (this) {}
        boolean alreadyRunning = CmtService.isRunning();
        boolean runInBackground = env.getConfiguration().doesServiceRunInBackground();
        AppImportance appImportance = BatteryOptimizationUtils.getAppImportance();

        // The importance check applies only to a fresh start in background mode. In foreground
        // mode, or when the service is already running, the intent is always sent.
        if (!alreadyRunning && runInBackground) {
            switch (appImportance) {
                case FOREGROUND:
                case FOREGROUND_SERVICE:
                case VISIBLE:
                case TOP_SLEEPING:
                case PERCEPTIBLE:
                    break;
                default:
                    // The raw importance code is read only so it can be logged with the refusal.
                    ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(processInfo);
                    int importance = processInfo.importance;
                    CLog.w(TAG, "Cannot start service in background when appImportance is " + appImportance + " code=" + importance);
                    return;
            }
        }

        CLog.di(TAG, "launch", intent + " already running=" + alreadyRunning + " appImportance=" + appImportance);
        // Only a fresh start arms the watchdog. An intent delivered to a service that is already
        // running does not arm it.
        if (!alreadyRunning) {
            ServiceWatchdog.getInstance(env.getContext()).onLaunchRequested();
        }
        // On API 26 and up, foreground mode uses startForegroundService, and Android then requires
        // the service to call startForeground within its time limit. Older releases and background
        // mode use startService.
        if (Build.VERSION.SDK_INT >= 26 && !runInBackground) {
            env.getContext().startForegroundService(intent);
        } else {
            env.getContext().startService(intent);
        }
        // isBackgroundRestricted returns a Boolean that can be null, and only an explicit true
        // shows the notification. The check runs after every start attempt, including one sent to
        // a running service.
        Boolean backgroundRestricted = BatteryOptimizationUtils.isBackgroundRestricted(env.getContext());
        if (backgroundRestricted != null && backgroundRestricted) {
            CLog.i(TAG, "Notifying user background restricted");
            ServiceNotifier.get(env.getContext()).show(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
        }
    }

    /**
     * Returns null when the configuration has no entry for the service. Callers then return
     * without starting or stopping anything.
     */
    private ComponentName getServiceComponent() {
        ComponentName cn = env.getInternalConfiguration().getComponentName(AppConfiguration.TRIP_RECORDING_SERVICE);
        if (cn == null) {
            CLog.e(TAG, "Cannot find component name for Trip Recording Service");
        } else {
            CLog.di(TAG, "Trip Recording Service component", cn.toString());
        }
        return cn;
    }

    private void registerForegroundReceiver() {
        // The null check keeps this instance to a single receiver registration.
        if (null == foregroundReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
            foregroundReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    recordForeground();
                }

            };
            env.getLocalBroadcastManager().registerReceiver(foregroundReceiver, intentFilter);
        }
    }

    public void stopTripService() {
        ComponentName cn = getServiceComponent();
        if (cn == null) {
            return;
        }
        Intent intent = new Intent().setComponent(cn);
        env.getContext().stopService(intent);
    }

    /**
     * Wall-clock milliseconds are stored under APP_FOREGROUNDED_MILLIS, and
     * getLastForegroundMillis reads the same key.
     */
    public void recordForeground() {
        long foregroundedMillis = System.currentTimeMillis();
        env.getPersistedSp()
                .edit()
                .putLong("APP_FOREGROUNDED_MILLIS", foregroundedMillis)
                .apply();
    }

    @Override
    public void launch(Intent intent) {
        // Sdk.init runs before the component lookup, so it runs even when the lookup fails.
        Sdk.init(env.getContext(), TAG, intent);
        ComponentName cn = getServiceComponent();
        if (cn == null) {
            return;
        }
        if (intent == null) {
            intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        }
        launchService(intent.setComponent(cn));
    }

    public synchronized void backstopServiceWakeup() {
        // Triggers a service launch without the need for a sensor event when the app
        // has not been foregrounded for too long, or after an app upgrade.

        boolean runInBackground = env.getConfiguration().doesServiceRunInBackground();
        long now = System.currentTimeMillis();
        // If no foreground time was ever saved, the last time is 0, so the elapsed value equals
        // now and is larger than any sensible limit. For example, a limit of 86400000 with the app
        // last foregrounded 172800000 ms ago triggers a launch. A limit of zero or less turns this
        // backstop off.
        long foregroundedSince = now - getLastForegroundMillis();
        long maxAppForegroundElapsed = env.getInternalConfiguration().getMaxAppForegroundElapsed();
        if (maxAppForegroundElapsed > 0
                && (foregroundedSince > maxAppForegroundElapsed)
                && !CmtService.isRunning()
                && !runInBackground) {
            CLog.w(TAG, "backstopServiceWakeup, fg elapsed " + foregroundedSince + ">" + maxAppForegroundElapsed);

            Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            // The belief extra is 1 here and 2 on the upgrade path, which tells the two triggers
            // apart.
            intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
            launch(intent);
        }
        // The flag is removed even in background mode, so each upgrade triggers at most one
        // launch.
        SharedPreferences persistedSp = env.getPersistedSp();
        if (persistedSp.getBoolean(APP_UPGRADED_FLAG_KEY, false)) {
            if (!runInBackground) {
                CLog.i(TAG, "backstopServiceWakeup, app upgrade triggering service launch");
                Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
                intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
                launch(intent);
            }
            persistedSp.edit().remove(APP_UPGRADED_FLAG_KEY).apply();
        }
    }

    /**
     * Returns 0 when no foreground time has been saved yet.
     */
    public long getLastForegroundMillis() {
        return env.getPersistedSp().getLong("APP_FOREGROUNDED_MILLIS", 0);
    }

    /**
     * The recording service came up after a launch: the launch watchdog stands down.
     */
    public void onServiceLaunched() {
        CLog.i(TAG, "onServiceLaunched");
        ServiceWatchdog.getInstance(env.getContext()).onServiceStarted();
    }
}
