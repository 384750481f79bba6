/*
 * Turns BLE beacon tag sightings into reports that a WorkManager job uploads. handleTag
 * rate-limits sightings per MAC address, classifies each tag from a data byte and calls startSvr.
 * startSvr pushes a beacon JSON record, shows an alert and, with location permission, starts
 * high-accuracy fused location updates plus an exact timeout alarm, both delivered as broadcasts
 * to SvrReceiver. endSvr reads the mac, ts and beacon extras that buildPendingIntent puts on those
 * broadcasts and decides whether to finish. finishSvr drops duplicates by timestamp, cancels the
 * updates and the alarm, and enqueues unique upload work keyed by MAC and timestamp. All dedup
 * state lives only in memory in the shared instance.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SvrTagHandler implements TagHandler {
    private static final String TAG = "SvrTagHandler";

    private static SvrTagHandler instance;
    /**
     * Time of the last accepted sighting for each MAC. Suppressed sightings do not update it, so
     * they do not extend the window.
     */
    private final Map<String, Long> lastTagTimes = new HashMap<String, Long>();
    /**
     * Read once at construction from the svr_suppress_period preference, with 900000 ms (15
     * minutes) passed as the default.
     */
    private final long suppressPeriod;
    /**
     * Read once from svr_location_timeout with 120000 ms as the default. It sets both the location
     * request expiry and the timeout alarm delay.
     */
    private final long locationTimeout;
    /**
     * Timestamp of the last finished report. Only a repeat of this single most recent value counts
     * as a duplicate.
     */
    private long lastEndTs = 0;
    private final Context appContext;

    private SvrTagHandler(Context context) {
        suppressPeriod = Sp.getPreferenceAsLong(Sp.get(context), 900000L, "svr_suppress_period", "900000");
        locationTimeout = Sp.getPreferenceAsLong(Sp.get(context), 120000L, "svr_location_timeout", "120000");
        this.appContext = context.getApplicationContext();
    }

    public static synchronized SvrTagHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SvrTagHandler(context);
        }
        return instance;
    }

    @Override
    public void handleTag(BeaconTag tag) {
        long ts = Clock.now();
        long diff;

        // Example with a 900000 ms period: a tag first seen at 0 gets MAX_VALUE and is accepted. A
        // sighting at 600000 gives a diff of 600000 and is ignored. A sighting at 960000 gives
        // 960000 and is accepted.
        if (lastTagTimes.containsKey(tag.mac)) {
            diff = ts - lastTagTimes.get(tag.mac);
        } else { // never scanned it...
            diff = Long.MAX_VALUE;
        }

        SvrBeaconType beaconType;
        // The third byte of the tag data picks the type, so the data must hold at least three
        // bytes. -63 and any unlisted value both map to ACTIVE.
        switch(tag.data[2]) {
            case -62:
                beaconType = SvrBeaconType.PARKED;
                break;
            case -61:
                beaconType = SvrBeaconType.INACTIVE;
                break;
            case -63:
            default:
                beaconType = SvrBeaconType.ACTIVE;
                break;
        }

        if (diff > suppressPeriod) {
            if (diff==Long.MAX_VALUE) {
                CLog.i(TAG, "New tag " + tag.mac);
            } else if (diff > suppressPeriod) {
                CLog.i(TAG, "Existing tag " + tag.mac + " but after period " + diff + " > " + suppressPeriod);
            }
            lastTagTimes.put(tag.mac, ts);
            startSvr(ts, tag.mac, beaconType);
        }
    }

    public void clear() {
        lastTagTimes.clear();
    }

    @SuppressWarnings("MissingPermission")
    private void startSvr(long ts, String mac, SvrBeaconType beaconType) {
        int beaconTypeAsInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);
        // The beacon record is pushed before the permission check, so it goes out on both paths.
        // Its timestamp is in seconds.
        DataPusher.getInstance(appContext).pushJSON("beacon", SvrBeaconType.getJson(mac, TimeUnit.MILLISECONDS.toSeconds(ts), beaconType));

        if (PermissionUtils.hasMinimalGpsPermission(appContext)) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            long expireTimeElapsed = locationTimeout;
            long max = Long.MAX_VALUE;
            long now = SystemClock.elapsedRealtime();
            // The request stops after locationTimeout and asks for a fix every 5000 ms until then.
            locationRequest.setExpirationDuration(expireTimeElapsed);
            locationRequest.setInterval(5000L);
            PendingIntent pi = buildPendingIntent("com.talvario.svr.action.ACTION_LOCATION", ts, mac, beaconTypeAsInt);
            client.requestLocationUpdates(locationRequest, pi);

            // Set a timer to note if the location request takes long:
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent piTimeout = buildPendingIntent("com.talvario.svr.action.ACTION_TIMEOUT", ts, mac, beaconTypeAsInt);
            // Cancelling before setting replaces any alarm already set for a matching intent.
            am.cancel(piTimeout);
            // The wakeup alarm fires at the same moment the location request expires, 120 s later
            // with the default.
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + locationTimeout, piTimeout);

        } else {
            CLog.w(TAG, "startNewSvr ts=" + ts + " mac=" + mac + " beaconType=" + beaconType + ": no location permission");
            // Without permission the report is finished at once with no location, and no alarm is
            // set.
            finishSvr(ts, mac, null, beaconType);
        }
        ServiceNotifier notifier = ServiceNotifier.get(appContext);
        // The alert is shown on both the permission path and the no-permission path.
        notifier.show(ServiceNotificationType.SVR_ALERT, 0);
    }

    public void endSvr(Intent intent) {
        final String mac = intent.getExtras().getString("mac");
        final long ts = intent.getExtras().getLong("ts");
        final SvrBeaconType beaconType = SvrBeaconType.getBeaconType(intent.getExtras().getInt("beacon"));
        final String action = intent.getAction();
        final boolean isTimeout = "com.talvario.svr.action.ACTION_TIMEOUT".equals(action);
        // This early check avoids a location query for a report that is already finished.
        // finishSvr repeats the check because the query completes asynchronously.
        if (ts == lastEndTs) {
            CLog.i(TAG, "endSvr: dropping duplicate: action=" + action + " ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
            return;
        }

        if (PermissionUtils.hasMinimalGpsPermission(appContext)) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
            Task<Location> task = client.getLastLocation();
            task.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        if (location != null) {
                            // A location broadcast is accepted only when accuracy is under 50 m
                            // and the fix is within 120000 ms of the wall clock. A 30 m fix taken
                            // 40 s ago finishes the report, while an 80 m fix does nothing and
                            // waits for a later update or the timeout. On timeout any last
                            // location, or none, finishes the report.
                            if (isTimeout
                                    || (location.getAccuracy() < 50 && Math.abs(location.getTime() - System.currentTimeMillis()) < 120000)){
                                finishSvr(ts, mac, new com.talvario.sdk.tuple.Location(location, null), beaconType);
                            }
                        } else if (isTimeout) {
                            finishSvr(ts, mac, null, beaconType);
                        }
                    } else if (isTimeout) {
                        finishSvr(ts, mac, null, beaconType);
                    }
                }
            });

        } else {
            finishSvr(ts, mac, null, beaconType);
        }
    }

    /**
     * Returns null for a duplicate timestamp. Otherwise it returns the work id and the enqueue
     * Operation.
     */
    public EnqueuedWorkRequest finishSvr(long ts, String mac, com.talvario.sdk.tuple.Location location, SvrBeaconType beaconType) {
        if (ts == lastEndTs) {
            CLog.i(TAG, "endSvr: dropping duplicate: ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
            return null;
        }
        // Set before scheduling, so a later broadcast for the same report, such as the timeout
        // after an accepted fix, is dropped.
        lastEndTs = ts;

        int beaconTypeAsInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);
        if (PermissionUtils.hasMinimalGpsPermission(appContext)) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
            PendingIntent pi = buildPendingIntent("com.talvario.svr.action.ACTION_LOCATION", ts, mac, beaconTypeAsInt);
            client.removeLocationUpdates(pi);
        }

        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent piTimeout = buildPendingIntent("com.talvario.svr.action.ACTION_TIMEOUT", ts, mac, beaconTypeAsInt);
        am.cancel(piTimeout);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("mac", mac);
        data.put("ts", ts);
        data.put("beacon", beaconTypeAsInt);
        if (location != null) {
            // WorkManager Data holds only primitives and strings, so the location is stored as a
            // JSON string.
            data.put("location", GsonHelper.getGson().toJson(location, new com.google.gson.reflect.TypeToken<com.talvario.sdk.tuple.Location>() {}.getType()));
        }
        Data inputData = new Data.Builder().putAll(data).build();

        CLog.i(TAG, "scheduling ts=" + ts + " mac=" + mac + " loc=" + location + " beaconType=" + beaconType);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SvrUploadWorker.class);
        builder.setInputData(inputData);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints); // setConstraints
        // Failed uploads retry with exponential backoff starting at 30 seconds.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
        // Unique name per MAC and timestamp, for example mac m with ts 5000 gives
        // SvrTagHandlersvr-m-5000. With REPLACE, enqueuing the same report again replaces its
        // pending job instead of adding another.
        String taskName = buildSvrKey(mac, ts);

        WorkManager workManager = WorkManager.getInstance(appContext);
        OneTimeWorkRequest workRequest = builder.build();
        Operation operation = workManager.enqueueUniqueWork(
                taskName, ExistingWorkPolicy.REPLACE, workRequest);

        return new EnqueuedWorkRequest(workRequest.getId(), operation);
    }

    /**
     * Public and static, so other code can rebuild the unique work name for a report.
     */
    public static String buildSvrKey(String mac, long ts) {
        return TAG + "svr" + "-" + mac + "-" + ts;
    }

    private PendingIntent buildPendingIntent(String action, long ts, String mac, int beaconTypeAsInt) {
        Intent intent = new Intent(appContext, SvrReceiver.class)
                .setAction(action)
                .putExtra("mac", mac)
                .putExtra("ts", ts)
                .putExtra("beacon", beaconTypeAsInt);
        // Request code 0 with FLAG_CANCEL_CURRENT makes a new build cancel an earlier matching
        // PendingIntent. PendingIntents match by action and target, not by extras, which is what
        // lets finishSvr rebuild one to remove the updates and cancel the alarm.
        return PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
