package com.talvario.sdk;

import android.content.Intent;

import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.StartStopTuple;

/**
 * Tells the app, by local broadcast, which trip is live: ACTION_LIVE_TRIP with the driveId at a
 * start and without it at the stop.
 */
public class LiveTracker {

    private static LiveTracker instance;

    private final CoreEnv env;

    private LiveTracker(CoreEnv env) {
        this.env = env;
    }

    public static synchronized LiveTracker get(CoreEnv env) {
        if (instance == null) {
            instance = new LiveTracker(env);
        }
        return instance;
    }

    public void start(StartStopTuple tuple, TagStatus status) {
        Intent intent = new Intent("com.talvario.action.ACTION_LIVE_TRIP");
        intent.putExtra("com.talvario.extra.EXTRA_LIVE_TRIP_DRIVE_ID", tuple.driveId);
        if (status != null) {
            intent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS", status.tagMacAddress);
        }
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void stop(StartStopTuple tuple, TagStatus status) {
        env.getLocalBroadcastManager().sendBroadcast(new Intent("com.talvario.action.ACTION_LIVE_TRIP"));
    }
}
