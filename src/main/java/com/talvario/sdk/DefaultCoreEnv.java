/*
 * Implements each CoreEnv accessor by delegating to a process-wide singleton or static getter
 * built on one application context. No accessor caches anything, so each call fetches the current
 * instance. Non-start reasons and the recording switch both go through NonStartManager, which is
 * handed this env rather than a context.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.Sp;

import java.util.List;

/**
 * The CoreEnv of the running app, built on its application context.
 */
public class DefaultCoreEnv implements CoreEnv {
    private final Context context;

    /**
     * Only the application context is stored, so an activity or service passed in is not held for
     * the env's lifetime.
     */
    public DefaultCoreEnv(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Configuration getConfiguration() {
        return AppConfiguration.getConfiguration(context);
    }

    @Override
    public InternalConfiguration getInternalConfiguration() {
        return InternalConfiguration.get(context);
    }

    @Override
    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }

    @Override
    public EventsManager getEventsManager() {
        return DeviceEventsManager.get(context);
    }

    @Override
    public FilterEngineIF getFilterEngine() {
        // Reads the static engine without starting it, so this stays null until DataPusher is
        // initialised. getFilterEngineWrapper, by contrast, starts the engine on first call.
        return DataPusher.getFilterEngine();
    }

    @Override
    public DataPusher getFilterEngineWrapper() {
        return DataPusher.get(context);
    }

    @Override
    public SharedPreferences getSp() {
        return Sp.get(context);
    }

    @Override
    public SharedPreferences getPersistedSp() {
        return Sp.getPersisted(context);
    }

    @Override
    public UserManager getUserManager() {
        return UserManager.get(context);
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return ConnectionManager.get(context);
    }

    @Override
    public List<NonStartReasons> getNonStartReasons() {
        return NonStartManager.get(this).getNonStartReasons();
    }

    @Override
    public boolean isTripRecordingEnabled() {
        return NonStartManager.get(this).isTripRecordingEnabled();
    }
}
