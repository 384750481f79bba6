package com.talvario.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ModelConfiguration;
import com.google.gson.Gson;

/**
 * The app's handle on the SDK: lifecycle calls from the hosting activity, configuration, the task
 * scheduler, and the managers for each area of the backend.
 */
public interface Model {
    Context getContext();

    Handler getMainHandler();

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outstate);

    boolean isForeground();

    void onTrimMemory(int level);

    Configuration getConfiguration();

    ModelConfiguration getModelConfig();

    RemoteTaskScheduler getTaskScheduler();

    Gson getGson();

    VehicleTagsManagerV1 getVehicleTagsManagerV1();

    VehicleTagsManager getVehicleTagsManager();

    boolean isAuthenticated();

    TelematicsServiceManager getServiceManager();

    ScoreManager getScoreManager();

    TripManager getTripManager();

    FriendManager getFriendManager();

    AccountManager getAccountManager();

    DeviceSettingsManager getDeviceSettingsManager();

    LeaderboardManager getLeaderboardManager();

    SupportManager getSupportManager();

    boolean isNetworkAvailable();

    long getTime();

    void toast(String tag, String message, int duration);
}
