package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.Sp;

/**
 * SDK settings the server or a developer can change at run time, kept in Sp as text (see
 * Sp.getBooleanPreference).
 */
public class InternalConfiguration {
    public static final String PREF_FULL_HTTP_HEADER_LOGGING = "full_http_header_logging";
    public static final String PREF_FULL_HTTP_BODY_LOGGING = "full_http_body_logging";
    private static InternalConfiguration instance;

    private final SharedPreferences prefs;

    private InternalConfiguration(Context context) {
        prefs = Sp.get(context);
    }

    public static synchronized InternalConfiguration get(Context context) {
        if (instance == null) {
            instance = new InternalConfiguration(context);
        }
        return instance;
    }

    // Tag connection settings (SDK tags). Each is an Sp text value the server may set, with the
    // default given here.

    public long getTagKeepAlivePeriod() {
        return Sp.getPreferenceAsLong(prefs, 60000L, "tag_keep_alive_period", "60000");
    }

    public long getTagConnectionRetryMaxDelay() {
        return Sp.getPreferenceAsLong(prefs, 10000L, "tag_connection_retry_max_delay", "10000");
    }

    /**
     * The lowest Android API level on which tag connections ask for a high connection priority.
     */
    public int getMinSdkForConnectionPriority() {
        return Sp.getPreferenceAsPositiveInteger(prefs, 21, "min_sdk_for_connection_priority", "21");
    }

    public long getTagBlacklistTimeGeneralFailureSeconds() {
        return Sp.getPreferenceAsLong(prefs, 3600L, "tag_blacklist_time_general_failure_seconds", "3600");
    }

    public long getTagBlacklistTimeServerRejectionSeconds() {
        return Sp.getPreferenceAsLong(prefs, 86400L, "tag_blacklist_time_server_rejection_seconds", "86400");
    }

    /**
     * How long one scan window lasts while linking a tag to a vehicle.
     */
    public int getTagActivationScanningTimeoutSec() {
        return Sp.getPreferenceAsPositiveInteger(prefs, 10, "tag_activation_scanning_timeout_sec", "10");
    }

    /**
     * After this long without a connection, a tag's connection delay starts again from nothing.
     */
    public long getTagConnectionDelayResetMillis() {
        return Sp.getPreferenceAsLong(prefs, 3600000L, "tag_connection_delay_reset_millis", "3600000");
    }

    public long getTagConnectionDelayPrimaryDriver() {
        return Sp.getPreferenceAsLong(prefs, 0L, "tag_connection_delay_primary_driver", "0");
    }

    public long getTagConnectionDelaySecondaryDriver() {
        return Sp.getPreferenceAsLong(prefs, 30000L, "tag_connection_delay_secondary_driver", "30000");
    }

    public long getTagConnectionDelayNotOnPolicy() {
        return Sp.getPreferenceAsLong(prefs, 120000L, "tag_connection_delay_not_on_policy", "120000");
    }

    public long getTagConnectionDelayLowBatteryOrNoLocation() {
        return Sp.getPreferenceAsLong(prefs, 60000L, "tag_connection_delay_low_battery_or_no_location", "60000");
    }

    /**
     * Scans only with the Android 8 scanner API.
     */
    public boolean isBt8Only() {
        return Sp.getBooleanPreference(prefs, "bt8_only", false);
    }

    /**
     * Logs every request and response with its (sensitive values shortened) headers; also on
     * while ServiceConfiguration.LOG_RAW_HTTP is set.
     */
    public boolean isFullHttpHeaderLoggingEnabled() {
        return ServiceConfiguration.LOG_RAW_HTTP || Sp.getBooleanPreference(prefs, PREF_FULL_HTTP_HEADER_LOGGING, false);
    }

    public boolean isFullHttpBodyLoggingEnabled() {
        return ServiceConfiguration.LOG_RAW_HTTP || Sp.getBooleanPreference(prefs, PREF_FULL_HTTP_BODY_LOGGING, false);
    }
}
