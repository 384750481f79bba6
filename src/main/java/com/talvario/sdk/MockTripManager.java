package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;

/**
 * Starts and stops the recording service and trips by hand (the manual record screen): a manual
 * trip, or a trip as if the detector or a tag had started it. Trips go to the service as
 * START_STOP_CHANGE broadcasts.
 */
public class MockTripManager {

    private static MockTripManager instance;

    private final Context context;

    private MockTripManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MockTripManager get(Context context) {
        if (instance == null) {
            instance = new MockTripManager(context);
        }
        return instance;
    }

    public void startService() {
        ServiceManager.getInstance(context).launch(null);
    }

    public void stopService() {
        ServiceManager.getInstance(context).stopTripService();
    }

    /**
     * A manual trip; the identifier names a canned trip for test recordings (may be null).
     */
    public void startDriveManually(String tripIdentifier) {
        StartStopTuple tuple = StartStopTuple.getStart(DriveStartStopMethod.MANUAL);
        tuple.cannedTripIdentifier = tripIdentifier;
        send(tuple);
    }

    public void stopDriveManually() {
        send(StartStopTuple.getStop(DriveStartStopMethod.MANUAL));
    }

    /**
     * A trip started as the given method (automatic or tag) would start it.
     */
    public void startMockDrive(DriveStartStopMethod method) {
        send(StartStopTuple.getStart(method));
    }

    public void stopMockDrive(DriveStartStopMethod method) {
        send(StartStopTuple.getStop(method));
    }

    private void send(StartStopTuple tuple) {
        CLog.i("MockTripManager", "send " + tuple);
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
