/*
 * Reads the server's on/off switches for the trip detector and its triggers from Sp text values. A
 * single shared instance is built on the first context passed, and each getter reads its key again
 * on every call. A value the server stores later therefore shows up on the next read without
 * rebuilding the instance.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * Server switches for the trip detector and each of its triggers, kept in Sp as text; all on
 * unless the server turned one off.
 */
public class OnlineConfig {

    private static OnlineConfig instance;

    private final SharedPreferences prefs;

    private OnlineConfig(Context context) {
        prefs = Sp.get(context);
    }

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static synchronized OnlineConfig get(Context context) {
        if (instance == null) {
            instance = new OnlineConfig(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        // Parsed by Sp.getBooleanPreference from the stored text; true when the key has never been
        // set.
        return Sp.getBooleanPreference(prefs, "bgtd_enabled", true);
    }

    public boolean isExtLocEnabled() {
        return Sp.getBooleanPreference(prefs, "bgtd_ext_loc_enabled", true);
    }

    public boolean isUserActivityEnabled() {
        return Sp.getBooleanPreference(prefs, "bgtd_user_activity_enabled", true);
    }

    public boolean isUserActivityTransitionEnabled() {
        return Sp.getBooleanPreference(prefs, "bgtd_user_activity_transition_enabled", true);
    }

    public boolean isNetLocEnabled() {
        return Sp.getBooleanPreference(prefs, "bgtd_netloc_enabled", true);
    }

    public boolean isGeofenceEnabled() {
        return Sp.getBooleanPreference(prefs, "bgtd_geofence_enabled", true);
    }

    public boolean isBtAutoEnabled() {
        return Sp.getBooleanPreference(prefs, "bgtd_bt_auto_enabled", true);
    }

    public boolean isWifiEnabled() {
        return Sp.getBooleanPreference(prefs, "bgtd_wifi_enabled", true);
    }
}
