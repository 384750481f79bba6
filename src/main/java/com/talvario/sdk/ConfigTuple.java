/*
 * Copies the app configuration, the phone's build fields and the raw-mode preference into final
 * fields once, at construction, so the values stay fixed even if the settings change later.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.sdk.types.Configuration;

/**
 * The configuration a trip was recorded with, written at its start ("config_block"): versions,
 * device, detector and the logging switches.
 */
public class ConfigTuple {
    public final String appVersion;
    public final String sdkVersion;
    public final String deviceId;
    public final String manufacturer;
    public final String model;
    public final int osVersion;
    public final String driveDetector;
    public final boolean wifiLogging;
    public final boolean rawMode;

    public ConfigTuple(Context context, SharedPreferences sp) {
        Configuration configuration = AppConfiguration.getConfiguration(context);
        this.appVersion = configuration.getAppVersion();
        this.sdkVersion = configuration.getSdkVersion();
        this.deviceId = configuration.getDeviceID();
        // Manufacturer, model and OS level come from android.os.Build, not from the configuration,
        // so they describe the phone running the code.
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.SDK_INT;
        // The detector is kept as its enum constant's name, not as the enum itself.
        this.driveDetector = configuration.getActiveDriveDetector().name();
        this.wifiLogging = AppConfiguration.isWiFiLoggingEnabled();
        // Raw mode is read from the preferences passed in, with false as the default given for an
        // unset key.
        this.rawMode = com.talvario.sdk.util.Sp.getBooleanPreference(sp, "raw_mode", false);
    }
}
