package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

/**
 * Entry point for process-wide SDK setup. All init overloads share one initialization and differ
 * only in what they log.
 */
public class Sdk {

    private static boolean initialized;
    private static boolean debugLogging;

    /**
     * Initializes the SDK. It is okay to call this method multiple times.
     *
     * @param label      a string identifying the location of the init
     * @param actionName an optional string identifying the intent action that triggered this init
     */
    static public void init(Context context, String label, String actionName) {
        initialize(context, label);
        if (debugLogging) {
            String info = actionName != null ? actionName : "null trigger";
            CLog.i(label + "-INIT", info);
        }
    }

    static public void init(Context context, String label) {
        initialize(context, label);
        if (debugLogging) {
            CLog.i(label + "-INIT", "null trigger");
        }
    }

    /**
     * Use this version when you have access to the Intent that started activity
     */
    static public void init(Context context, String label, Intent intent) {
        initialize(context, label);
        if (debugLogging) {
            String info = intent != null ? StringUtils.getString(intent) : "null intent";
            CLog.i(label + "-INIT", info);
        }
    }

    static public void shutdown() {
    }

    private static void initialize(Context context, String label) {
        // only the first caller performs the initialization
        synchronized (CmtService.class) {
            if (initialized) {
                return;
            }
            initialized = true;
        }

        CoreEnv env = new DefaultCoreEnv(context);

        RemoteActionDispatcher.get(env);
        CLog.init(context);
        CLog.i(label, "init pid=" + android.os.Process.myPid());

        DataPusher.init(context);
        PassiveManager.getInstance(context);
        BgTripDetector.getInstance(context);
        CmtLocationManager.get(env);

        SharedPreferences cmtPrefs = Sp.getPersisted(context);
        // A missing key counts as a first install. The flag is cleared before the install hooks
        // run, so they fire at most once per persisted store.
        if (cmtPrefs.getBoolean("SDK_FIRST_INSTALL", true)) {
            env.getPersistedSp().edit().putBoolean("SDK_FIRST_INSTALL", false).apply();
            ServiceUtils.onFirstInstall("Sdk", context);
            EventsManager em=env.getEventsManager();
            em.record(DeviceEvent.APP_INSTALLED);
        }
        // Recorded on every first init in a process, after APP_INSTALLED on the very first one.
        EventsManager em=env.getEventsManager();
        em.record(DeviceEvent.LIBRARY_INITIALIZED);
    }
}
