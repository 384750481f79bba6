package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives the trip detector's events (geofence, activity, network location, Wi-Fi, boot,
 * start/stop) and hands them to BgTripDetector, keeping the broadcast alive until it is done.
 */
public class BgTripReceiver extends BroadcastReceiver {

    private static final String TAG = "BgTripReceiver";
    private static final String ACTION_BOOTSTRAP = "com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP";

    private static final AtomicInteger nextId = new AtomicInteger(1);

    @Override
    public void onReceive(Context context, Intent intent) {
        Sdk.init(context, TAG, intent);
        final PendingResult pendingResult = goAsync();
        BgTripDetector.getInstance(context).handleIntent(intent, new CompletionCallback(nextId.getAndIncrement()) {
            @Override
            public void done() {
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        });
    }

    /**
     * Has the detector re-check its state and re-register its triggers, through this receiver.
     */
    public static void bootstrap(String tag, Context context) {
        CLog.i(TAG, "bootstrap from " + tag);
        Intent intent = new Intent(ACTION_BOOTSTRAP).setClass(context, BgTripReceiver.class);
        context.sendBroadcast(intent);
    }

    /**
     * The same check run directly in this process, for callers already running the SDK.
     */
    public static void poke(String tag, Context context) {
        CLog.i(TAG, "poke from " + tag);
        BgTripDetector.getInstance(context).handleIntent(new Intent(ACTION_BOOTSTRAP), new CompletionCallback(nextId.getAndIncrement()) {
            @Override
            public void done() {
            }
        });
    }
}
