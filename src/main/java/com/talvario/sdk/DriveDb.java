package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

/**
 * The drive being recorded (its summary, for impact and tag code) and the trip record kept for
 * recovering an interrupted trip. Both live in Sp as JSON.
 */
public class DriveDb {

    private static final String TAG = "DriveDb";
    private static final String PREF_RECORDING_DRIVE = "DRIVE_DB_RECORDING_DRIVE";
    private static final String PREF_RESTARTABLE_TRIP = "DRIVE_DB_RESTARTABLE_TRIP";
    private static final String PREF_DRIVE_COUNT = "DRIVE_DB_DRIVE_COUNT";

    private static DriveDb instance;

    private final SharedPreferences sp;

    private DriveDb(Context context) {
        sp = Sp.get(context);
    }

    public static synchronized DriveDb get(Context context) {
        if (instance == null) {
            instance = new DriveDb(context);
        }
        return instance;
    }

    /**
     * The drive being recorded, or null between drives.
     */
    public synchronized TripSummary getRecordingDriveSummary() {
        String json = sp.getString(PREF_RECORDING_DRIVE, null);
        return json == null ? null : GsonHelper.getGson().fromJson(json, TripSummary.class);
    }

    synchronized void setRecordingDrive(TripSummary summary) {
        if (summary == null) {
            sp.edit().remove(PREF_RECORDING_DRIVE).apply();
        } else {
            sp.edit().putString(PREF_RECORDING_DRIVE, GsonHelper.getGson().toJson(summary)).apply();
        }
    }

    /**
     * The recording drive becomes restartable: if the process dies, the next start finds it.
     */
    public synchronized void beginDrive() {
        TripSummary summary = getRecordingDriveSummary();
        if (summary == null) {
            CLog.w(TAG, "beginDrive without a recording drive");
            return;
        }
        sp.edit().putInt(PREF_DRIVE_COUNT, sp.getInt(PREF_DRIVE_COUNT, 0) + 1).apply();
        setRestartableTrip(new TripRecord(summary.driveId, summary.start.ts.getTime()));
    }

    public synchronized TripRecord getRestartableTrip() {
        String json = sp.getString(PREF_RESTARTABLE_TRIP, null);
        return json == null ? null : GsonHelper.getGson().fromJson(json, TripRecord.class);
    }

    public synchronized void setRestartableTrip(TripRecord tripRecord) {
        if (tripRecord == null) {
            sp.edit().remove(PREF_RESTARTABLE_TRIP).apply();
        } else {
            sp.edit().putString(PREF_RESTARTABLE_TRIP, GsonHelper.getGson().toJson(tripRecord)).apply();
        }
    }

    /**
     * A tag connected during the recording drive: the drive is the tag's.
     */
    public synchronized void recordTagConnection(String tagMacAddress, int tripCount, int connectionCount) {
        TripSummary summary = getRecordingDriveSummary();
        CLog.i(TAG, "recordTagConnection trip=" + tripCount + " connections=" + connectionCount + " recording=" + (summary != null));
        if (summary != null) {
            summary.tagMacAddress = tagMacAddress;
            setRecordingDrive(summary);
        }
    }
}
