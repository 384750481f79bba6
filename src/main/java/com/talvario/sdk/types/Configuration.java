package com.talvario.sdk.types;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

import java.util.UUID;

/**
 * The SDK's view of its configuration: what the app supplies through its ServiceConfiguration
 * (endpoint, API key, release mode) and what the SDK keeps for this install (device id).
 */
public class Configuration {
    public static final String SDK_VERSION = "3.0.23";
    private static final String PREF_DEVICE_ID = "com.talvario.sdk.DEVICE_ID";

    private final Context context;
    private final ServiceConfiguration serviceConfiguration;

    public Configuration(Context context, ServiceConfiguration serviceConfiguration) {
        this.context = context.getApplicationContext();
        this.serviceConfiguration = serviceConfiguration;
    }

    /**
     * The server base URL without a trailing slash, e.g. "https://mobile.talvario.com".
     */
    public String getEndpoint() {
        String endpoint = serviceConfiguration.getEndpoint();
        while (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return endpoint;
    }

    public String getApiKey() {
        return serviceConfiguration.getCmtApiKey();
    }

    public boolean isReleaseMode() {
        return serviceConfiguration.isReleaseMode();
    }

    /**
     * A random id made on first use and kept in the persisted prefs, so it outlives sign-out.
     */
    public synchronized String getDeviceID() {
        SharedPreferences prefs = Sp.getPersisted(context);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * The app's versionName, e.g. "3.0.23"; "unknown" when it cannot be read.
     */
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public String toString() {
        return "Configuration " + serviceConfiguration;
    }
}
