package com.talvario.ixviria.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.RewardsHelper;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.app.configuration.ClientConfigurationManager;
import com.talvario.ixviria.app.configuration.ConfigType;
import com.talvario.ixviria.app.configuration.NetworkConfigProvider;
import com.talvario.ixviria.app.configuration.ResourcesConfigProvider;
import com.talvario.ixviria.dao.AppDatabase;
import com.talvario.ixviria.util.AppAnalytics;
import com.talvario.ixviria.util.LanguageUtils;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.DefaultModel;
import com.talvario.sdk.Model;
import com.talvario.sdk.TrustKitManager;
import com.talvario.sdk.util.Sp;

import java.util.Locale;

/**
 * The application: creates what the screens and services share. The client configuration
 * manager starts on the embedded configuration; the splash replaces it with the company or user
 * configuration from the server.
 */
public class DwApplication extends Application {
    public static final String COMPANY_CONFIG_PATH = "/mobile/v3/get_company_ui_config";
    public static final String USER_CONFIG_PATH = "/mobile/v3/get_user_ui_config";

    public static ClientConfigurationManager mClientConfigManager;
    public static AppAnalytics AppAnalyticsSingleton;
    private static DwApplication sApplication;

    public AppAnalyticsManager AnalyticsManager;
    private Model mModel;
    private AppDatabase mAppDatabase;

    public static DwApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        AppConfiguration.setServiceConfiguration(new DwServiceConfiguration(this));
        // The library manifests are not merged into the app's, so WorkManager's own start-up
        // provider does not run.
        WorkManager.initialize(this, new Configuration.Builder().build());
        // Nor does Firebase's FirebaseInitProvider, so the default app is made here.
        FirebaseApp.initializeApp(this);
        CLog.init(this);
        TrustKitManager.get(this, AppConfiguration.getConfiguration(this), false);
        mClientConfigManager = new ClientConfigurationManager(this)
                .setConfigProvider(ConfigType.EMBEDDED_COMPANY_CONFIG, new ResourcesConfigProvider(this)
                        .addBoolean(R.bool.enableRewards, getString(R.string.mobile_config_key_enable_rewards))
                        .addBoolean(R.bool.enablePersonalInsights, getString(R.string.mobile_config_key_personal_insights))
                        .addBoolean(R.bool.enableGroupSharing, getString(R.string.mobile_config_key_group_sharing)))
                .setConfigProvider(ConfigType.REMOTE_COMPANY_CONFIG, new NetworkConfigProvider(this, ConfigType.REMOTE_COMPANY_CONFIG, COMPANY_CONFIG_PATH))
                .setConfigProvider(ConfigType.USER_CONFIG, new NetworkConfigProvider(this, ConfigType.USER_CONFIG, USER_CONFIG_PATH));
        mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.EMBEDDED_COMPANY_CONFIG);
        AppAnalyticsSingleton = new AppAnalytics(this);
        AnalyticsManager = new AppAnalyticsManager(this);
        LanteTraApi.createInstance(this);
        mModel = new DefaultModel(this);
        PassThroughManager.create(mModel, this);
        // The v2 rewards screen (the rewards link) reads the reward settings through this helper.
        RewardsHelper.init(mModel);
        // The SDK uploads trip files through this proxy; the server may set another one.
        SharedPreferences sdkPrefs = Sp.get(this);
        if (!sdkPrefs.contains("proxy_server_base_url")) {
            sdkPrefs.edit().putString("proxy_server_base_url", getString(R.string.upload_proxy_url)).apply();
        }
        // Marketing materials are refreshed every 12 to 24 hours; nothing else starts that job.
        ServerContentRefreshService.refreshPeriodic(this);
    }

    public Model getModel() {
        return mModel;
    }

    /**
     * A context whose resources are in the app language (LanguageUtils), whatever the
     * configuration the application runs with; screens and notifications read their texts here.
     */
    public Context getLocalizedContext() {
        android.content.res.Configuration config = new android.content.res.Configuration(getResources().getConfiguration());
        Locale locale = new Locale(LanguageUtils.getCurrentLanguage(this));
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return createConfigurationContext(config);
    }

    /**
     * The locale of the localized context in lower case, e.g. "en" or "ar_sa".
     */
    public String getLocale() {
        return getLocalizedContext().getResources().getConfiguration().getLocales().get(0).toString().toLowerCase(Locale.ROOT);
    }

    /**
     * The Room database, built on first use.
     */
    public synchronized AppDatabase getAppDatabase() {
        if (mAppDatabase == null) {
            mAppDatabase = Room.databaseBuilder(this, AppDatabase.class, AppDatabase.DATABASE_NAME).build();
        }
        return mAppDatabase;
    }
}
