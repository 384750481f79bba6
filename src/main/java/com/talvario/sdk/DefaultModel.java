/*
 * Builds nine managers up front, each given this model, then registers them all on the bus by
 * calling onStart at the end of the constructor. The model is therefore listening as soon as it
 * exists. The getters hand back those same instances. Only the vehicle tags manager is built
 * later: it is created and registered on its first request, under the model's lock.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;
import com.talvario.sdk.types.Configuration;

/**
 * The Model the application creates: the signed-in user from UserManager, and one instance of
 * each SDK manager, registered on the bus so they follow the auth state changes.
 */
public class DefaultModel extends SimpleModel {
    public final AccountManager accountManager;
    public final ScoreManager scoreManager;
    public final SupportManager supportManager;
    public final DeviceSettingsManager deviceSettingsManager;
    public final TripManager tripManager;
    public final LeaderboardManager leaderboardManager;
    public final FriendManager friendManager;
    public final TelematicsServiceManager serviceManager;
    public final VehicleTagsManagerV1 vehicleTagsManagerV1;

    public DefaultModel(Context context) {
        // Only the application context is passed up, so the caller's activity is not kept by the
        // model.
        super(context.getApplicationContext());
        // Each manager receives the model while it is still being built. Fields assigned further
        // down are still null at that point, so a manager's constructor must not call getters for
        // managers created after it.
        this.accountManager = new AccountManager(this);
        this.scoreManager = new ScoreManager(this);
        this.supportManager = new SupportManager(this);
        this.deviceSettingsManager = new DeviceSettingsManager(this);
        this.tripManager = new TripManager(this);
        this.leaderboardManager = new LeaderboardManager(this);
        this.friendManager = new FriendManager(this);
        this.serviceManager = new TelematicsServiceManager(this);
        this.vehicleTagsManagerV1 = new VehicleTagsManagerV1(this);
        // Registration comes last, after every final field is assigned, so onStart never meets a
        // null manager.
        onStart();
    }

    /**
     * Registers every manager on the bus; managers already registered stay as they are.
     */
    @Override
    public void onStart() {
        accountManager.registerBus();
        scoreManager.registerBus();
        supportManager.registerBus();
        deviceSettingsManager.registerBus();
        tripManager.registerBus();
        leaderboardManager.registerBus();
        friendManager.registerBus();
        serviceManager.registerBus();
        vehicleTagsManagerV1.registerBus();
    }

    @Override
    public Gson getGson() {
        return GsonHelper.getGson();
    }

    /**
     * The SDK configuration of this app (endpoint, API key, release mode, device id).
     */
    @Override
    public Configuration getConfiguration() {
        // Looked up on each call, not cached in the model.
        return AppConfiguration.getConfiguration(context);
    }

    /**
     * Null until getVehicleTagsManager is first called.
     */
    private VehicleTagsManager vehicleTagsManager;

    /**
     * Made on first use, since most apps never link tags.
     */
    @Override
    public synchronized VehicleTagsManager getVehicleTagsManager() {
        // Because the method is synchronized on the model, two threads asking at once cannot
        // create and register two managers.
        if (vehicleTagsManager == null) {
            vehicleTagsManager = new VehicleTagsManager(this);
            vehicleTagsManager.registerBus();
        }
        return vehicleTagsManager;
    }

    @Override
    public ScoreManager getScoreManager() {
        return scoreManager;
    }

    @Override
    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public SupportManager getSupportManager() {
        return supportManager;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() {
        return deviceSettingsManager;
    }

    @Override
    public TripManager getTripManager() {
        return tripManager;
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return vehicleTagsManagerV1;
    }

    @Override
    public FriendManager getFriendManager() {
        return friendManager;
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return serviceManager;
    }
}
