package com.talvario.sdk;

import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.Sp;

import java.util.Date;
import java.util.UUID;

/**
 * Gives each trip its driveId and keeps the recording drive up to date: a start makes a new drive,
 * a stop ends the one recording, and each GPS fix goes to the engine and marks the drive active.
 */
public class TripRecorder {

    private static final String TAG = "TripRecorder";

    private final CoreEnv env;
    private final NetworkCheckManager networkCheckManager;
    private final DriveDb driveDb;
    private final InterruptedTripManager interruptedTripManager;

    public TripRecorder(CoreEnv env, NetworkCheckManager networkCheckManager, DriveDb driveDb,
                        InterruptedTripManager interruptedTripManager) {
        this.env = env;
        this.networkCheckManager = networkCheckManager;
        this.driveDb = driveDb;
        this.interruptedTripManager = interruptedTripManager;
    }

    /**
     * Returns the driveId of the trip the tuple starts or stops. A stop without a recording drive
     * keeps the tuple's own driveId, or gets a fresh one.
     */
    public String startTrip(StartStopTuple tuple, TagStatus status) {
        networkCheckManager.check(tuple.level == RecordingLevel.HIGH ? "trip_start" : "trip_stop");
        if (tuple.level == RecordingLevel.HIGH) {
            TripSummary summary = new TripSummary();
            summary.driveId = UUID.randomUUID().toString();
            summary.start = new DateTimePosition();
            summary.start.ts = new Date(Clock.now());
            summary.tripState = TripState.RECORDING;
            summary.tagMacAddress = status != null ? status.tagMacAddress : null;
            driveDb.setRecordingDrive(summary);
            CLog.i(TAG, "start " + summary.driveId + " method=" + tuple.method);
            return summary.driveId;
        }
        TripSummary recording = driveDb.getRecordingDriveSummary();
        String driveId = recording != null ? recording.driveId
                : (tuple.driveId != null ? tuple.driveId : UUID.randomUUID().toString());
        driveDb.setRecordingDrive(null);
        driveDb.setRestartableTrip(null);
        interruptedTripManager.cancelEndWorker(env.getContext(), driveId);
        CLog.i(TAG, "stop " + driveId + " method=" + tuple.method);
        return driveId;
    }

    /**
     * Raw sensor recording for this trip, when the server asked for it (Sp "raw_mode").
     */
    public RawModeTuple createRawMode(String driveId) {
        return new RawModeTuple(driveId, Sp.getBooleanPreference(env.getSp(), "raw_mode", false));
    }

    public void recordLocation(Location loc) {
        TupleWriter.write(loc);
        TripRecord record = driveDb.getRestartableTrip();
        if (record != null) {
            record.lastActivityTs = Clock.now();
            driveDb.setRestartableTrip(record);
        }
        env.getConnectionManager().setLastLocation(loc);
    }
}
