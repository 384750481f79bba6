package com.talvario.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ModelConfiguration;

/**
 * The app's handle on the SDK: user state and the managers for each area of the backend. It holds
 * the members that the app and SDK files in the build call.
 */
public interface Model {
    Context getContext();

    Handler getMainHandler();

    RemoteTaskScheduler getTaskScheduler();

    Gson getGson();

    Configuration getConfiguration();

    boolean isNetworkAvailable();

    boolean isAuthenticated();

    long getTime();

    VehicleTagsManager getVehicleTagsManager();

    ScoreManager getScoreManager();

    AccountManager getAccountManager();

    SupportManager getSupportManager();

    DeviceSettingsManager getDeviceSettingsManager();

    TripManager getTripManager();

    LeaderboardManager getLeaderboardManager();

    FriendManager getFriendManager();

    TelematicsServiceManager getServiceManager();

    VehicleTagsManagerV1 getVehicleTagsManagerV1();

    void onStart();

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outstate);

    boolean isForeground();

    void onTrimMemory(int level);

    ModelConfiguration getModelConfig();

    void toast(String tag, String message, int duration);
}
