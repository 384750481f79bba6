package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;

/**
 * Test controls for the recording service: starts and stops the service, and starts and stops
 * trips by hand or as if the automatic or tag detection had seen them. Trip changes go to the
 * running service as START_STOP_CHANGE broadcasts.
 */
public class MockTripManager {
    private static final String TAG = "MockTripManager";
    private static final String ACTION_START_STOP_CHANGE = "com.talvario.action.START_STOP_CHANGE";
    private static final String EXTRA_START_STOP_CHANGE = "com.talvario.extra.START_STOP_CHANGE";

    private static MockTripManager sInstance;
    private final Context mContext;

    private MockTripManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized MockTripManager get(Context context) {
        if (sInstance == null) {
            sInstance = new MockTripManager(context);
        }
        return sInstance;
    }

    /**
     * Brings the service up without starting a trip: it is launched with a request to refresh its
     * notification.
     */
    public void startService() {
        CLog.i(TAG, "startService");
        ServiceManager.getInstance(mContext).launch(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    public void stopService() {
        CLog.i(TAG, "stopService");
        ServiceManager.getInstance(mContext).stopTripService();
    }

    /**
     * A manual trip; a non-empty identifier names the canned trip the service replays.
     */
    public void startDriveManually(String tripIdentifier) {
        StartStopTuple tuple = StartStopTuple.getStart(DriveStartStopMethod.MANUAL);
        if (!TextUtils.isEmpty(tripIdentifier)) {
            tuple.cannedTripIdentifier = tripIdentifier;
        }
        send(tuple);
    }

    public void stopDriveManually() {
        send(StartStopTuple.getStop(DriveStartStopMethod.MANUAL));
    }

    public void startMockDrive(DriveStartStopMethod method) {
        send(StartStopTuple.getStart(method));
    }

    public void stopMockDrive(DriveStartStopMethod method) {
        send(StartStopTuple.getStop(method));
    }

    private void send(StartStopTuple tuple) {
        CLog.i(TAG, "send " + tuple.method + " " + tuple.level);
        Intent intent = new Intent(ACTION_START_STOP_CHANGE).putExtra(EXTRA_START_STOP_CHANGE, tuple);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
