package com.talvario.sdk.types;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.List;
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

    // Tag settings (SDK tags), kept in Sp as text the server may set.

    /**
     * The tag company ids to scan for besides the generic tags, from "tag_company_ids" (comma
     * separated); null when none are set.
     */
    public List<Short> getTagCompanyIds() {
        String ids = Sp.get(context).getString("tag_company_ids", null);
        if (ids == null || ids.trim().isEmpty()) {
            return null;
        }
        List<Short> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            try {
                list.add(Short.parseShort(id.trim()));
            } catch (NumberFormatException e) {
                // an id that is not a number is skipped
            }
        }
        return list;
    }

    /**
     * A 16-byte UUID (32 hex digits) that replaces every other tag UUID in scans; null when unset.
     */
    public byte[] getOverrideTagUuid() {
        String hex = Sp.get(context).getString("override_tag_uuid", null);
        if (hex == null) {
            return null;
        }
        hex = hex.replace("-", "");
        if (hex.length() != 32) {
            return null;
        }
        byte[] uuid = new byte[16];
        for (int i = 0; i < 16; i++) {
            uuid[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return uuid;
    }

    public TagEncryptionMode getTagEncryptionMode() {
        try {
            return TagEncryptionMode.valueOf(Sp.get(context).getString("tag_encryption_mode", TagEncryptionMode.OPTIONAL.name()));
        } catch (IllegalArgumentException e) {
            return TagEncryptionMode.OPTIONAL;
        }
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

    /**
     * The version shown on the welcome screens: the app's versionName, marked "dev" outside
     * release mode.
     */
    public String getProdVersionOrDev() {
        return isReleaseMode() ? getAppVersion() : getAppVersion() + " dev";
    }

    // Developer switches of the debug menu, kept in Sp.

    /**
     * Whether every CLog line reaches logcat (CLog reads the same flag).
     */
    public boolean isLogcatVerbose() {
        return Sp.get(context).getBoolean("VERBOSE_LOGCAT", false);
    }

    public void enableVerboseLogcat(boolean enable) {
        Sp.get(context).edit().putBoolean("VERBOSE_LOGCAT", enable).apply();
    }

    /**
     * Whether developer toasts (DebugUtils.toast) are shown; by default only outside release mode.
     */
    public boolean canShowToasts() {
        return Sp.get(context).getBoolean("SHOW_TOASTS", !isReleaseMode());
    }

    public void enableToasts(boolean enable) {
        Sp.get(context).edit().putBoolean("SHOW_TOASTS", enable).apply();
    }

    // Recording settings (SDK background), kept in Sp; the user's choices are plain booleans,
    // the server-set ones are text (Sp.getBooleanPreference).

    /**
     * The recording service runs as a plain background service instead of a foreground one.
     */
    public boolean doesServiceRunInBackground() {
        return !isRunningServiceInForegroundPreferred();
    }

    public boolean isRunningServiceInForegroundPreferred() {
        return Sp.getBooleanPreference(Sp.get(context), "service_foreground_preferred", true) || isUserPreferenceServiceForeground();
    }

    public boolean isUserPreferenceServiceForeground() {
        return Sp.get(context).getBoolean("user_pref_service_foreground", false);
    }

    public void setUserPreferenceForServiceForeground(boolean foreground) {
        Sp.get(context).edit().putBoolean("user_pref_service_foreground", foreground).apply();
    }

    /**
     * The server's setting already keeps the service in the foreground, so the user's choice
     * changes nothing.
     */
    public boolean isServiceForegroundForced() {
        return Sp.getBooleanPreference(Sp.get(context), "service_foreground_preferred", true);
    }

    /**
     * The battery level in percent below which no trip is started while not charging (the same
     * setting BatteryMonitor reads).
     */
    public int getMinBatteryLevelToStartTrip() {
        return Sp.getPreferenceAsPositiveInteger(Sp.get(context), 15, "min_battery_level_to_record", "15");
    }

    public DriveDetectorType getActiveDriveDetector() {
        try {
            return DriveDetectorType.valueOf(Sp.get(context).getString("active_drive_detector", DriveDetectorType.PHONE_ONLY.name()));
        } catch (IllegalArgumentException e) {
            return DriveDetectorType.PHONE_ONLY;
        }
    }

    public boolean isFleetUser() {
        return Sp.getBooleanPreference(Sp.get(context), "fleet_user", false);
    }

    public boolean isSvrEnabled() {
        return Sp.getBooleanPreference(Sp.get(context), "svr_enabled", false);
    }

    public boolean isUploadOnWifiOnly() {
        return Sp.get(context).getBoolean("upload_on_wifi_only", false);
    }

    public void setUploadOnWifiOnly(boolean wifiOnly) {
        Sp.get(context).edit().putBoolean("upload_on_wifi_only", wifiOnly).apply();
    }

    public boolean isRecordBicycleTrips() {
        return Sp.get(context).getBoolean("record_bicycle_trips", com.talvario.sdk.AppConfiguration.RECORD_BICYCLE_DEFAULT);
    }

    public void setRecordBicycleTrips(boolean record) {
        Sp.get(context).edit().putBoolean("record_bicycle_trips", record).apply();
    }

    @Override
    public String toString() {
        return "Configuration " + serviceConfiguration;
    }
}
