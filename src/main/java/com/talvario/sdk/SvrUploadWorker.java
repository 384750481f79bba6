/*
 * WorkManager job that rebuilds an SVR alert from its input data, sends it once through
 * AppServerSVRTask and turns the outcome into success, permanent failure or retry.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.Data;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.JsonSyntaxException;

public class SvrUploadWorker extends Worker {

    private static final String TAG = "SvrUploadWorker";

    public Context context;

    public SvrUploadWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);

        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Sdk.init(context, TAG);

        Data data = getInputData();

        String mac = data.getString("mac");
        Object tsObject = data.getKeyValueMap().get("ts");
        // Read from the raw map so a missing or differently typed value becomes -1 instead of
        // throwing; the beacon type below is read the same way.
        long ts = tsObject instanceof Long ? (Long) tsObject : -1L;
        Object beaconObject = data.getKeyValueMap().get("beacon");
        int beaconTypeInt = beaconObject instanceof Integer ? (Integer) beaconObject : -1;
        String locationJson = data.getString("location");
        Location location = null;
        // Location is optional; malformed JSON is logged and the alert is still sent with a null
        // location.
        if (locationJson != null) {
            try {
                location = GsonHelper.getGson().fromJson(locationJson, new com.google.gson.reflect.TypeToken<Location>(){}.getType());
            } catch (JsonSyntaxException se) {
                CLog.e(TAG, "Failed to parse location " + locationJson, se);
            }
        }

        SvrAlert currentSvrAlert = new SvrAlert(ts, mac, location, SvrBeaconType.getBeaconType(beaconTypeInt));
        CLog.i(TAG, "doWork ts=" + ts + " mac=" + mac + " loc=" + location + " beaconType=" + SvrBeaconType.getBeaconType(beaconTypeInt)
            + " sending " + currentSvrAlert + ".  Worker started with id: " + getId());

        AppServerTask task = new AppServerSVRTask(context, currentSvrAlert);
        NetworkResultStatus result = task.makeRequest();

        // Any 4xx code counts as a rejection and gives Failure, so WorkManager does not run this
        // work again; every other non-success, such as a 5xx, gives Retry and is rescheduled with
        // backoff.
        if (result == NetworkResultStatus.SUCCESS) {
            return new ListenableWorker.Result.Success();
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            CLog.w(TAG, "sent " + currentSvrAlert + " rejected, code=" + task.getCode());
            return new ListenableWorker.Result.Failure();
        } else {
            CLog.i(TAG, "send " + currentSvrAlert + " transient network error, code=" + task.getCode());
            return new ListenableWorker.Result.Retry();
        }
    }

    @Override
    public void onStopped() {
        // Logged with the worker id so it can be matched to the start log.
        super.onStopped();
        CLog.w(TAG, "Worker stopped with id: " + getId());
    }
}
