/*
 * Provides a minimal Model. The constructor fetches the context, configuration, user manager and
 * task scheduler once and keeps them, alongside a Handler on the main looper. The lifecycle
 * callbacks only log, except that onStart registers the object on the shared bus and onStop
 * unregisters it, so the two must come in pairs. Most manager getters return null, and getGson
 * builds a configured Gson on each call.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

public class SimpleModel implements Model {
    public final Context context;
    public final Configuration configuration;
    /**
     * Bound to the main looper, so work posted through getMainHandler runs on the UI thread
     * whichever thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RemoteTaskScheduler taskScheduler;
    public final UserManager userManager;

    public SimpleModel(
            Context context
    ) {
        this.context = context; //careful here, we want to pick up the original context
        this.configuration = AppConfiguration.getConfiguration(context);
        this.userManager = UserManager.get(context);
        this.taskScheduler = RemoteTaskScheduler.get(context);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CLog.i("SimpleModel", "userID=" + UserManager.get(context).getUserID());
    }

    @Override
    public void onStart() {
        CLog.v("SimpleModel", "onStart");
        // Registering lets bus events reach subscriber methods on this object; onStop undoes it,
        // which keeps registration balanced across start and stop.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onResume() {
        CLog.v("SimpleModel", "onResume");
    }

    @Override
    public void onPause() {
        CLog.v("SimpleModel", "onPause");
    }

    @Override
    public void onStop() {
        CLog.v("SimpleModel", "onStop");
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        CLog.v("SimpleModel", "onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        CLog.v("SimpleModel", "onSaveInstanceState");
    }

    /**
     * Always reports background; onResume and onPause do not track any foreground state.
     */
    @Override
    public boolean isForeground() {
        return false;
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public ModelConfiguration getModelConfig() {
        // This getter and the manager getters below return null, so callers must handle their
        // absence. Only the configuration, the scheduler and the authentication check are backed
        // here.
        return null;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    @Override
    public Gson getGson() {
        // A new builder runs on each call, so every caller gets its own Gson instance.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Date and TimeZone each get a deserializer and a serializer registered for the same type.
        // AppServerErrorCode gets only a deserializer, so only reading it uses a custom adapter.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        // Maps Java field names such as userId to JSON keys such as user_id, in both directions.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();
        return gson;
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return null;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return null;
    }

    @Override
    public boolean isAuthenticated() {
        return userManager.isAuthenticated();
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return null;
    }

    @Override
    public ScoreManager getScoreManager() {
        return null;
    }

    @Override
    public TripManager getTripManager() {
        return null;
    }

    @Override
    public FriendManager getFriendManager() {
        return null;
    }

    @Override
    public AccountManager getAccountManager() {
        return null;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() {
        return null;
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return null;
    }

    @Override
    public SupportManager getSupportManager() {
        return null;
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; a network that exists but is still connecting also counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    @Override
    public long getTime() {
        // Wall-clock milliseconds since the epoch, which can jump when the device clock is
        // changed.
        return System.currentTimeMillis();
    }

    @Override
    public void toast(String tag, String message, int duration) {
        CLog.d(tag, "toast: " + message);
        // Toast.show needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, duration).show();
    }

}
