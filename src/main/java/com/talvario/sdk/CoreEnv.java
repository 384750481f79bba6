package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * What SDK components get from their environment: the context and the shared services built on
 * it.
 */
public interface CoreEnv {
    Context getContext();

    // Shared services of the recording side (SDK background).

    Configuration getConfiguration();

    InternalConfiguration getInternalConfiguration();

    LocalBroadcastManager getLocalBroadcastManager();

    EventsManager getEventsManager();

    /**
     * The telematics engine, or null before DataPusher.init.
     */
    FilterEngineIF getFilterEngine();

    DataPusher getFilterEngineWrapper();

    SharedPreferences getSp();

    SharedPreferences getPersistedSp();

    UserManager getUserManager();

    ConnectionManager getConnectionManager();

    List<NonStartReasons> getNonStartReasons();

    boolean isTripRecordingEnabled();
}
