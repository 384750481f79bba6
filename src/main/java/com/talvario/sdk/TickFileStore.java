package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Which tick files make up which trip, until the server has been told the trip is uploaded. A
 * trip's notification is due once none of its files waits in the uploads dir. Through the proxy
 * the server sees the files arrive, so the notification is only needed after S3 uploads.
 */
public class TickFileStore {

    private static final String TAG = "TickFileStore";
    private static final String PREF_TRIP_FILES = "TICK_FILE_STORE_TRIP_FILES";
    private static final String PREF_LAST_DRIVE = "TICK_FILE_STORE_LAST_DRIVE";

    private static TickFileStore instance;

    private final Context context;
    private final SharedPreferences sp;
    private final File uploadsDir;

    private TickFileStore(Context context) {
        this.context = context.getApplicationContext();
        this.sp = Sp.get(context);
        this.uploadsDir = this.context.getDir("uploads", Context.MODE_PRIVATE);
    }

    public static synchronized TickFileStore get(Context context) {
        if (instance == null) {
            instance = new TickFileStore(context);
        }
        return instance;
    }

    /**
     * The closed file (a name in the uploads dir; null when the trip wrote none) belongs to the
     * trip, which becomes the last drive.
     */
    public synchronized void registerTripFile(String fileName, String driveId) {
        JSONObject trips = load();
        try {
            JSONArray files = trips.optJSONArray(driveId);
            if (files == null) {
                files = new JSONArray();
                trips.put(driveId, files);
            }
            if (fileName != null) {
                files.put(fileName);
            }
        } catch (JSONException e) {
            CLog.e(TAG, "registerTripFile", e);
        }
        save(trips);
        sp.edit().putString(PREF_LAST_DRIVE, driveId).apply();
        CLog.i(TAG, "trip " + driveId + " file " + fileName);
    }

    /**
     * Tells the server of each trip whose files are all uploaded (needed only after S3 uploads)
     * and forgets it. Returns true while a trip still waits.
     */
    public synchronized boolean sendDriveNotifications(boolean viaS3) {
        JSONObject trips = load();
        Iterator<String> ids = trips.keys();
        boolean pending = false;
        while (ids.hasNext()) {
            String driveId = ids.next();
            JSONArray files = trips.optJSONArray(driveId);
            if (hasWaitingFile(files)) {
                pending = true;
                continue;
            }
            if (viaS3 && !notifyServer(driveId, files)) {
                pending = true;
                continue;
            }
            CLog.i(TAG, "trip " + driveId + " uploaded");
            ids.remove();
        }
        save(trips);
        return pending;
    }

    /**
     * Every trip notification has gone out: no last drive is owed any more.
     */
    public synchronized void onNotificationsSent() {
        sp.edit().remove(PREF_LAST_DRIVE).apply();
    }

    /**
     * The trip registered last while its notification is still owed, or null.
     */
    public synchronized String getLastDrive() {
        return sp.getString(PREF_LAST_DRIVE, null);
    }

    private boolean hasWaitingFile(JSONArray files) {
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length(); i++) {
            if (new File(uploadsDir, files.optString(i)).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean notifyServer(String driveId, JSONArray files) {
        JSONObject body = new JSONObject();
        try {
            body.put("drive_id", driveId);
            body.put("files", files);
            PassThruRequester.SynchronousResponse r = PassThruRequester.get(context).synchronousRequest(
                    PassThruRequester.REQUEST_METHOD.POST, "/mobile/v3/notify_trip_uploaded", null, null, body.toString());
            return r != null && r.httpCode >= 200 && r.httpCode < 300;
        } catch (Exception e) {
            CLog.w(TAG, "notify " + driveId + " failed: " + e.getMessage());
            return false;
        }
    }

    private JSONObject load() {
        try {
            return new JSONObject(sp.getString(PREF_TRIP_FILES, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void save(JSONObject trips) {
        sp.edit().putString(PREF_TRIP_FILES, trips.toString()).apply();
    }
}
