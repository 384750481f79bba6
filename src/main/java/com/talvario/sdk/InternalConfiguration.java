package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.Sp;

import java.util.concurrent.TimeUnit;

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

    // Recording, detection and upload settings (SDK background). Each is an Sp text value the
    // server may set, with the default given here.

    /**
     * The same settings for callers without a context; get(Context) must have run once.
     */
    public static synchronized InternalConfiguration get() {
        if (instance == null) {
            instance = new InternalConfiguration(CLog.getAppContext());
        }
        return instance;
    }

    public ComponentName getComponentName(String key) {
        return AppConfiguration.getComponentName(key);
    }

    /**
     * After this long without the app in the foreground the service is woken by the backstop;
     * 0 or less turns the backstop off.
     */
    public long getMaxAppForegroundElapsed() {
        return Sp.getPreferenceAsLong(prefs, TimeUnit.DAYS.toMillis(7), "max_app_foreground_elapsed", Long.toString(TimeUnit.DAYS.toMillis(7)));
    }

    /**
     * A tick file larger than this is closed and queued for upload even during a trip.
     */
    public long getMaxTickUploadFileSize() {
        return Sp.getPreferenceAsLong(prefs, 4 * 1024 * 1024, "max_tick_upload_file_size", Integer.toString(4 * 1024 * 1024));
    }

    /**
     * Tick files go through the upload proxy even when the AWS library is present; so they do
     * until the server switches S3 on (and gives its region and bucket).
     */
    public boolean onlyUploadViaProxy() {
        return Sp.getBooleanPreference(prefs, "only_upload_via_proxy", true);
    }

    public String getAwsRegion() {
        return prefs.getString("aws_region", null);
    }

    public String getAwsToken() {
        return prefs.getString("aws_token", "");
    }

    public String getUploadsBucketName() {
        return prefs.getString("uploads_bucket_name", null);
    }

    public String getS3endpoint() {
        return prefs.getString("s3_endpoint", null);
    }

    public int getBgServiceMaxApi() {
        return Sp.getPreferenceAsPositiveInteger(prefs, 25, "bg_service_max_api", "25");
    }

    public boolean isBtAutoEnabled() {
        return Sp.getBooleanPreference(prefs, "bt_auto_enabled", false);
    }

    public boolean isDockedAutoEnabled() {
        return Sp.getBooleanPreference(prefs, "docked_auto_enabled", false);
    }

    public boolean isForceBtOnEnabled() {
        return Sp.getBooleanPreference(prefs, "force_bt_on_enabled", false);
    }

    public boolean isNetworkCallbackEnabled() {
        return Sp.getBooleanPreference(prefs, "network_callback_enabled", true);
    }

    public boolean isPhoneOnlyUploadEnabled() {
        return Sp.getBooleanPreference(prefs, "phone_only_upload_enabled", true);
    }

    public long getGpsBurstTimeoutMillis() {
        return Sp.getPreferenceAsLong(prefs, 30000L, "gps_burst_timeout_millis", "30000");
    }

    public long getGpsBurstWindowMillis() {
        return Sp.getPreferenceAsLong(prefs, 120000L, "gps_burst_window_millis", "120000");
    }

    /**
     * How long an impact stays open for follow-up data, ms.
     */
    public long getImpactAlertLifespan() {
        return Sp.getPreferenceAsLong(prefs, 120000L, "impact_alert_lifespan", "120000");
    }

    public int getImpactTimerExtensionSeconds() {
        return Sp.getPreferenceAsPositiveInteger(prefs, 30, "impact_timer_extension_seconds", "30");
    }

    /**
     * Impact alerts carry the engine's tick history.
     */
    public boolean getImpactAlertReportTicksMode() {
        return Sp.getBooleanPreference(prefs, "impact_alert_report_ticks_mode", false);
    }

    public int getPhoneImpactBufferHistorySeconds() {
        return Sp.getPreferenceAsPositiveInteger(prefs, 30, "phone_impact_buffer_history_seconds", "30");
    }

    public int getTagImpactBufferHistorySeconds() {
        return Sp.getPreferenceAsPositiveInteger(prefs, 30, "tag_impact_buffer_history_seconds", "30");
    }

    public CrashDetectorAppNotificationPolicy getCrashDetectorClientNotificationPolicy() {
        try {
            return CrashDetectorAppNotificationPolicy.valueOf(prefs.getString("crash_detector_client_notification_policy", "always"));
        } catch (IllegalArgumentException e) {
            return CrashDetectorAppNotificationPolicy.always;
        }
    }
}
