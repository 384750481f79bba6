package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.tuple.StartStopTuple;

/**
 * Ends a trip the process died in once it can no longer be resumed: its stop is written, the
 * record dropped and its tick file queued for upload.
 */
public class EndInterruptedTripWorker extends Worker {

    private static final String TAG = "EndInterruptedTripWorker";

    public EndInterruptedTripWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The unique work name for a trip.
     */
    public static String getWorkName(String driveId) {
        return TAG + "-" + driveId;
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Sdk.init(context, TAG);
        String driveId = getInputData().getString("DRIVE_ID_DATA_KEY");
        DriveDb db = DriveDb.get(context);
        TripRecord record = db.getRestartableTrip();
        if (driveId == null || record == null || !driveId.equals(record.driveId)) {
            CLog.i(TAG, "trip " + driveId + " no longer interrupted");
            return Result.success();
        }
        if (CmtService.isInDrive()) {
            CLog.i(TAG, "trip " + driveId + " resumed");
            return Result.success();
        }
        db.setRestartableTrip(null);
        TupleWriter.pushStartStop(context, StartStopTuple.getInterruptedStop(driveId));
        TickUploader.get(context).onInterruptedTrip(driveId);
        CLog.i(TAG, "ended interrupted trip " + driveId);
        return Result.success();
    }
}
