/*
 * Every setter does the same read-modify-write: it loads the whole settings object from stored
 * JSON, changes one field, stores it again and, if signed in, queues a POST of the whole object.
 * Because each POST carries every field, a change made while signed out reaches the server with
 * the next change made while signed in.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DeviceSettings;
import com.talvario.sdk.types.QueuedNetworkCallback;

import com.google.gson.reflect.TypeToken;

/**
 * Settings of this device kept with the server, such as notification choices. Each change is
 * kept locally under PREF_DEVICE_SETTINGS and, while a user is signed in, sent with all the other
 * settings to the server; tasks run in order, so the server ends with the latest settings.
 */
public class DeviceSettingsManager extends AbstractManager {
    private static final String TAG = "DeviceSettingsManager";
    public static final String PREF_DEVICE_SETTINGS = "com.talvario.ixviria.DEVICE_SETTINGS_JSON";

    public DeviceSettingsManager(Model model) {
        super(model);
    }

    public boolean isNotifyOnNewResults() {
        return load().notifyOnNewResults;
    }

    public void setNotifyOnNewResults(boolean notify) {
        DeviceSettings settings = load();
        settings.notifyOnNewResults = notify;
        saveAndPush(settings);
    }

    public boolean isNotifyOnNewFriendRequests() {
        return load().notifyOnNewFriendRequests;
    }

    public void setNotifyOnNewFriendRequests(boolean notify) {
        DeviceSettings settings = load();
        settings.notifyOnNewFriendRequests = notify;
        saveAndPush(settings);
    }

    public void setFirebaseId(String firebaseId) {
        DeviceSettings settings = load();
        settings.firebaseId = firebaseId;
        saveAndPush(settings);
    }

    /**
     * With nothing stored yet this gives a new DeviceSettings with its defaults, so getters and
     * setters never see null.
     */
    private DeviceSettings load() {
        DeviceSettings settings = loadFromJson(TAG, PREF_DEVICE_SETTINGS, DeviceSettings.class);
        return settings == null ? new DeviceSettings() : settings;
    }

    private void saveAndPush(DeviceSettings settings) {
        // Runs before the save, so if it throws, the stored settings stay as they were.
        checkPreconditions();
        saveToJson(TAG, PREF_DEVICE_SETTINGS, settings, DeviceSettings.class);
        // The local copy is written before this check, so a change made while signed out is not
        // lost.
        if (!model.isAuthenticated()) {
            CLog.v(TAG, "not signed in; settings kept for the next change");
            return;
        }
        // Queued with no delay and no callback; the task carries the same object that was just
        // stored.
        model.getTaskScheduler().runTask(new SetDeviceSettingsTask(settings, null, model), Delay.NONE, null);
    }

    public class SetDeviceSettingsTask extends AppServerAsyncTask<DeviceSettings, AppServerResponse> {
        public SetDeviceSettingsTask(DeviceSettings settings, QueuedNetworkCallback<AppServerResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/set_device_settings", settings,
                    new TypeToken<DeviceSettings>() {
                    }.getType(), new TypeToken<AppServerResponse>() {
                    }.getType(), callback, "SetDeviceSettingsTask", model);
        }
    }
}
