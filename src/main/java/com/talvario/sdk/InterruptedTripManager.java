/*
 * Recovers a trip left open when the process was interrupted. A process-wide singleton reads the
 * restartable trip from DriveDb and records a trip-interrupted device event. It then either
 * schedules a delayed WorkManager job to end the trip or pushes an interrupted stop tuple at once.
 * Scheduling is keyed by a unique work name built from the drive id, so a new schedule for the
 * same trip replaces the old one, and cancelEndWorker removes it.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InterruptedTripManager {
    private static InterruptedTripManager instance;
    private final Context context;

    /**
     * Set on the first resumeInterruptedTrip call and never cleared here, so every later call on
     * this instance returns at once.
     */
    private boolean resumeStarted = false;

    private InterruptedTripManager(final Context context) {
        this.context = context;
    }

    public static synchronized InterruptedTripManager getInstance(final Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold the activity or
            // service that the first caller passed in.
            instance = new InterruptedTripManager(context.getApplicationContext());
        }
        return instance;
    }

    public void resumeInterruptedTrip() {
        // Only the check-and-set runs under the lock; the database and scheduling work after it
        // runs unlocked.
        synchronized (this) {
            if (resumeStarted) {
                return;
            }
            resumeStarted = true;
        }
        DriveDb db = DriveDb.get(context);
        TripRecord tr = db.getRestartableTrip();
        if (tr != null) {
            DeviceEventsManager.get(context).record(DeviceEvent.TRIP_INTERRUPTED);
            if (tr.isRestartable()) {
                // still restartable, so end it later through the worker
                int maxWaitMinutes = Sp.getPreferenceAsPositiveInteger(Sp.get(), 10, "is_restartable_max_minutes", "10");
                db.setRestartableTrip(tr);
                scheduleEndWorker(tr.driveId, maxWaitMinutes * 60);
            } else {
                // not restartable, just feed the stopped event
                db.setRestartableTrip((TripRecord) null);
                TupleWriter.pushStartStop(context, StartStopTuple.getInterruptedStop(tr.driveId));
            }
        } else {
            CLog.i("InterruptedTripManager", "No restartable trip found");
        }
    }

    public synchronized EnqueuedWorkRequest scheduleEndWorker(String tripUuidString, int delaySeconds) {
        CLog.i("InterruptedTripManager", "schedule " + tripUuidString + " delay=" + delaySeconds);
        // Delays under 900 seconds are raised to 900: 600 becomes 900, while 1200 is kept.
        if (delaySeconds < 60 * 15) {
            CLog.w("InterruptedTripManager", "Interrupted trip minimum delay violated.  Clamping to 15 minutes");
            delaySeconds = 60 * 15;
        }
        String tag = EndInterruptedTripWorker.getWorkName(tripUuidString);
        WorkManager workManager = WorkManager.getInstance(context);
        // Cancelling first and then enqueueing with REPLACE leaves at most one pending end worker
        // per trip.
        workManager.cancelUniqueWork(tag);

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(EndInterruptedTripWorker.class);
        requestBuilder.setInitialDelay(TimeUnit.SECONDS.toMillis((long) delaySeconds), TimeUnit.MILLISECONDS);
        // A failed run is retried after 30 seconds, and the wait grows exponentially after that.
        requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);

        Map<String, Object> map = new HashMap<>();
        // The worker receives the drive id under this key in its input data.
        map.put("DRIVE_ID_DATA_KEY", tripUuidString);

        final Data data = new Data.Builder().putAll(map).build();
        requestBuilder.setInputData(data);

        final OneTimeWorkRequest request = requestBuilder.build();
        final Operation operation = workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
        // The request id is returned together with the enqueue Operation so the caller can track
        // the work or wait for it.
        return new EnqueuedWorkRequest(request.getId(), operation);
    }

    public synchronized void cancelEndWorker(Context context, String tripUuidString) {
        String tag = EndInterruptedTripWorker.getWorkName(tripUuidString);
        WorkManager workMgr = WorkManager.getInstance(context);
        workMgr.cancelUniqueWork(tag);
    }
}
