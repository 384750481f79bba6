package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceConfiguration;

/**
 * Holds the app's ServiceConfiguration and the Configuration the SDK builds on it. The app hands
 * its ServiceConfiguration over once, in Application.onCreate, before any SDK use.
 */
public class AppConfiguration {
    private static ServiceConfiguration serviceConfiguration;
    private static Configuration configuration;

    // Tag connection switches (SDK tags): defaults of the Sp settings TagConnectionManager reads.
    public static final boolean PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT = true;
    public static final boolean PREF_TAG_SEND_KEEPALIVE_DEFAULT = true;

    public static synchronized void setServiceConfiguration(ServiceConfiguration config) {
        serviceConfiguration = config;
        configuration = null;
    }

    public static synchronized Configuration getConfiguration(Context context) {
        if (configuration == null) {
            if (serviceConfiguration == null) {
                throw new IllegalStateException("AppConfiguration.setServiceConfiguration must run before the SDK is used");
            }
            configuration = new Configuration(context, serviceConfiguration);
        }
        return configuration;
    }

    // Recording and detection settings (SDK background): component keys, defaults of the Sp
    // switches the detectors read, and the process-wide logging switches.
    public static final String TRIP_RECORDING_SERVICE = "trip_recording_service";
    public static final String ANOMALY_RECEIVER = "anomaly_receiver";

    public static final boolean PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT = true;
    public static final boolean PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT = true;
    public static final boolean PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT = false;
    public static final boolean PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT = true;
    public static final boolean PREF_ENABLE_IMPACT_ALERT_DEFAULT = true;
    public static final boolean PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT = false;
    public static final boolean RECORD_BICYCLE_DEFAULT = false;

    private static volatile boolean phoneTelematicsLoggingEnabled = true;
    private static volatile boolean wiFiLoggingEnabled = true;
    private static volatile boolean locationLoggingEnabled = false;

    /**
     * Tuples from the phone (battery, activity, locations, start/stop) go to the engine.
     */
    public static boolean isPhoneTelematicsLoggingEnabled() {
        return phoneTelematicsLoggingEnabled;
    }

    public static boolean isWiFiLoggingEnabled() {
        return wiFiLoggingEnabled;
    }

    /**
     * Coordinates may appear in log lines; off by default.
     */
    public static boolean isLocationLoggingEnabled() {
        return locationLoggingEnabled;
    }

    /**
     * Re-reads the logging switches from Sp ("phone_telematics_logging", "wifi_logging",
     * "location_logging").
     */
    public static void refreshConfig(Context context) {
        android.content.SharedPreferences sp = com.talvario.sdk.util.Sp.get(context);
        phoneTelematicsLoggingEnabled = com.talvario.sdk.util.Sp.getBooleanPreference(sp, "phone_telematics_logging", true);
        wiFiLoggingEnabled = com.talvario.sdk.util.Sp.getBooleanPreference(sp, "wifi_logging", true);
        locationLoggingEnabled = com.talvario.sdk.util.Sp.getBooleanPreference(sp, "location_logging", false);
    }

    /**
     * The app's component for a key: the trip recording service or the anomaly receiver.
     */
    static synchronized android.content.ComponentName getComponentName(String key) {
        if (serviceConfiguration == null) {
            return null;
        }
        if (TRIP_RECORDING_SERVICE.equals(key)) {
            return serviceConfiguration.getTripRecordingService();
        }
        if (ANOMALY_RECEIVER.equals(key)) {
            return serviceConfiguration.getAnomalyReceiver();
        }
        return null;
    }

    /**
     * The country codes the app serves, or null for all.
     */
    static synchronized java.util.Set<String> getValidCountries() {
        return serviceConfiguration == null ? null : serviceConfiguration.getValidCountries();
    }
}
