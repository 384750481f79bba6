/*
 * Holds the tuning values for drive detection. They are built once per process from shared
 * preferences and shared through getInstance. Each value comes from an Sp call given the
 * preferences, a numeric default, a key and a string form. The values are passed by position into
 * the constructor and kept in public final fields, so a built config never changes.
 * PhoneOnlyStartDetector reads its confidence, count, phantom and WiFi fields to score activity
 * updates, judge geoexits and classify stopped trips.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

public class DriveDetectorConfig {
    /**
     * Set only by the first getInstance call and never reassigned afterwards, so preference edits
     * made later do not reach the cached config.
     */
    private static DriveDetectorConfig instance;

    /**
     * Arguments are positional and many neighbours share a type, so swapping two floats or two
     * longs still compiles. getInstance must pass all 41 values in exactly this order.
     */
    public DriveDetectorConfig(float inVehicleConfidenceThreshold, float activityConfidenceOffset, int minInVehicleCount, float lowConfidenceThreshold, int startMonitorTimeoutMs, int startMonitorIntersampleMs, long startMonitorGpsCheckMs, float startMonitorGpsSpeedThreshold, int startMonitorGpsNonzeroThreshold, float driveEndThreshold, float driveEndConfidenceOffset, float stillUpperWeight, float stillDurationSeconds, float stillLowerWeight, float onFootWeight, float onBicycleWeight, float tiltingWeight, float unknownWeight, float trafficSpeedThreshold, int trafficRampThreshold, int trafficIntersampleMs, long trafficGpsCheckMs, float trafficGpsSpeedThreshold, int trafficGpsNonzeroThreshold, long recentGpsWindowMs, long periodicCheckMs, long assumeStillAfterMs, long stopIfNoLocationMs, long inDriveActivityCheckMs, int stopIfRecentDistanceMeters, int netlocOverrideDelaySec, boolean useNetlocOverride,
                                  boolean tripStartSuppression, float stopIfSpeedLessThan, float minDistanceFromPhantom, long minTimeSincePhantom,
                                  boolean usePhantomDetection, boolean allowMockPhantoms, boolean suppressOnUnchangedWifi, float ignoreWalkSpeed, float wifiLossDistance) {
        this.inVehicleConfidenceThreshold = inVehicleConfidenceThreshold;
        this.activityConfidenceOffset = activityConfidenceOffset;
        this.minInVehicleCount = minInVehicleCount;
        this.lowConfidenceThreshold = lowConfidenceThreshold;
        this.driveEndThreshold = driveEndThreshold;
        this.driveEndConfidenceOffset = driveEndConfidenceOffset;
        this.stillUpperWeight = stillUpperWeight;
        this.stillDurationSeconds = stillDurationSeconds;
        this.stillLowerWeight = stillLowerWeight;
        this.onFootWeight = onFootWeight;
        this.onBicycleWeight = onBicycleWeight;
        this.tiltingWeight = tiltingWeight;
        this.unknownWeight = unknownWeight;
        this.trafficSpeedThreshold = trafficSpeedThreshold;
        this.trafficRampThreshold = trafficRampThreshold;
        this.trafficGpsSpeedThreshold = trafficGpsSpeedThreshold;
        this.trafficGpsNonzeroThreshold = trafficGpsNonzeroThreshold;
        this.stopIfNoLocationMs = stopIfNoLocationMs;
        this.stopIfRecentDistanceMeters = stopIfRecentDistanceMeters;
        this.stopIfSpeedLessThan = stopIfSpeedLessThan;
        this.usePhantomDetection = usePhantomDetection;
        this.suppressOnUnchangedWifi = suppressOnUnchangedWifi;
        this.wifiLossDistance = wifiLossDistance;
    }

    /**
     * Score at or above which PhoneOnlyStartDetector may report bucket 0, and also the cap its
     * stored score is clamped to. Geoexit detection accepts an IN_VEHICLE confidence of this minus
     * 10. With the default 60, geoexit needs 50.
     */
    public final float inVehicleConfidenceThreshold;
    /**
     * Subtracted from each activity's confidence to form the score step. With the default 30, a
     * confidence of 75 adds 45 and a confidence of 10 takes away 20.
     */
    public final float activityConfidenceOffset;
    /**
     * Net count of vehicle-type activity updates needed for bucket 0, and the cap on the stored
     * count. It is read as a positive integer, default 1.
     */
    public final int minInVehicleCount;

    /**
     * Score at or above which the bucket is at least 1, possibly driving. The default is 30, read
     * from the startmonitor key.
     */
    public final float lowConfidenceThreshold;
    /**
     * Defaults to 150, with driveEndConfidenceOffset defaulting to 90. Both come from the keys
     * ending in _e, while the start-side pair uses the keys ending in _s.
     */
    public final float driveEndThreshold;
    public final float driveEndConfidenceOffset;
    /**
     * The weight defaults are 0.5 for stillUpper, 90 for stillDurationSeconds, -0.1 for
     * stillLower, 0.8 for onFoot, 0.2 for onBicycle, 0.1 for tilting and 0.2 for unknown.
     * stillLowerWeight is the only negative default.
     */
    public final float stillUpperWeight;
    public final float stillDurationSeconds;
    public final float stillLowerWeight;
    public final float onFootWeight;
    public final float onBicycleWeight;
    public final float tiltingWeight;
    public final float unknownWeight;
    public final float trafficSpeedThreshold;
    public final int trafficRampThreshold;
    /**
     * Traffic GPS defaults are a speed threshold of 2 and a count threshold of 3, read as a
     * positive integer.
     */
    public final float trafficGpsSpeedThreshold;
    public final int trafficGpsNonzeroThreshold;
    /**
     * PhoneOnlyStartDetector derives its minimum phantom trip duration from this value, in seconds
     * minus 30. The default 300000 ms gives 270 s.
     */
    public final long stopIfNoLocationMs;
    /**
     * Stored as a float although it is read as a positive integer, default 50.
     */
    public final float stopIfRecentDistanceMeters;
    /**
     * Threshold on a stopped trip's maxSpeed for the phantom rule. A value of 0 or below turns
     * that rule off. The default is 1.0.
     */
    public final float stopIfSpeedLessThan;
    /**
     * When false, shouldSuppress never returns PHANTOM. The WiFi-based NET check is decided before
     * this flag is consulted.
     */
    public final boolean usePhantomDetection;
    /**
     * When true and the newest trip has WiFi data, shouldSuppress decides by BSSID alone and never
     * reaches the phantom rule.
     */
    public final boolean suppressOnUnchangedWifi;
    /**
     * The comparison is strict. With the default 250, a distance of exactly 250 does not count and
     * 250.5 does.
     */
    public final float wifiLossDistance; // minimum WiFi distance for a geoexit start to match; negative disables the check

    /**
     * Synchronized so that threads racing on the first call cannot build two configs. Every later
     * call returns the cached object without reading preferences again.
     */
    public static synchronized DriveDetectorConfig getInstance(Context context) {
        if (instance == null) {
            SharedPreferences sp = Sp.get(context);
            // Argument order must mirror the constructor parameter list one for one. Booleans take
            // their defaults from AppConfiguration constants instead of literals.
            instance = new DriveDetectorConfig(
                    Sp.getPreferenceAsFloat(sp, 60.0F, "drive_detector_s_thr_s", "60"),
                    Sp.getPreferenceAsFloat(sp, 30.0F, "drive_detector_b_s", "30"),
                    Sp.getPreferenceAsPositiveInteger(sp, 1, "drive_detector_c_min_in_vehicle", "1"),
                    Sp.getPreferenceAsFloat(sp, 30.0F, "drive_detector_startmonitor_s_thr", "30"),
                    Sp.getPreferenceAsPositiveInteger(sp, 120000, "drive_detector_startmonitor_timeout_key", "120000"),
                    Sp.getPreferenceAsPositiveInteger(sp, 1000, "drive_detector_startmonitor_gps_intersample_time", "1000"),
                    Sp.getPreferenceAsLong(sp, 30000L, "drive_detector_startmonitor_gps_checkdur", "60000"),
                    Sp.getPreferenceAsFloat(sp, 3.0F, "drive_detector_startmonitor_gpsspd_spd_thr", "3"),
                    Sp.getPreferenceAsPositiveInteger(sp, 3, "drive_detector_startmonitor_gpsspd_nonzero_thr", "3"),
                    Sp.getPreferenceAsFloat(sp, 150.0F, "drive_detector_s_thr_e", "150"),
                    Sp.getPreferenceAsFloat(sp, 90.0F, "drive_detector_b_e", "90"),
                    Sp.getPreferenceAsFloat(sp, 0.5F, "drive_detector_w_still_u", "0.5"),
                    Sp.getPreferenceAsFloat(sp, 90.0F, "drive_detector_z_still", "90"),
                    Sp.getPreferenceAsFloat(sp, -0.1F, "drive_detector_w_still_d", "-0.1"),
                    Sp.getPreferenceAsFloat(sp, 0.8F, "drive_detector_w_on_foot", "0.8"),
                    Sp.getPreferenceAsFloat(sp, 0.2F, "drive_detector_w_on_bicycle", "0.2"),
                    Sp.getPreferenceAsFloat(sp, 0.1F, "drive_detector_w_tilting", "0.1"),
                    Sp.getPreferenceAsFloat(sp, 0.2F, "drive_detector_w_unknown", "0.2"),
                    Sp.getPreferenceAsFloat(sp, 50.0F, "drive_detector_trafficmonitor_s_thr", "50"),
                    Sp.getPreferenceAsPositiveInteger(sp, 65000, "drive_detector_trafficmonitor_ramp_thr", "25000"),
                    Sp.getPreferenceAsPositiveInteger(sp, 2000, "drive_detector_trafficmonitor_gps_intersample_time", "2000"),
                    Sp.getPreferenceAsLong(sp, 20000L, "drive_detector_trafficmonitor_gps_checkdur", "20000"),
                    Sp.getPreferenceAsFloat(sp, 2.0F, "drive_detector_trafficmonitor_gpsspd_thr", "2"),
                    Sp.getPreferenceAsPositiveInteger(sp, 3, "drive_detector_trafficmonitor_gpsspd_nonzero_thr", "3"),
                    Sp.getPreferenceAsLong(sp, 300000L, "drive_detector_recent_gps_window_ms", "300000"),
                    Sp.getPreferenceAsLong(sp, 300000L, "drive_detector_periodic_check_ms", "300000"),
                    Sp.getPreferenceAsLong(sp, 299000L, "drive_detector_assume_still_after_ms", "299000"),
                    Sp.getPreferenceAsLong(sp, 300000L, "drive_detector_stop_if_no_location_ms_key", "300000"),
                    Sp.getPreferenceAsLong(sp, 180000L, "drive_detector_in_drive_activity_check_ms_key", "180000"),
                    Sp.getPreferenceAsPositiveInteger(sp, 50, "drive_detector_stop_if_recent_distance_less_than_x_meters", "50"),
                    Sp.getPreferenceAsPositiveInteger(sp, 120, "netloc_override_delay_sec", "120"),
                    Sp.getBooleanPreference(sp, "use_netloc_override", AppConfiguration.PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT),
                    Sp.getBooleanPreference(sp, "distance_wifi_trip_start_suppression", AppConfiguration.PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT),
                    Sp.getPreferenceAsFloat(sp, 1.0F, "drive_detector_stop_if_speed_less_than", "1"),
                    Sp.getPreferenceAsFloat(sp, 100.0F, "drive_detector_min_distance_from_phantom", "100"),
                    Sp.getPreferenceAsLong(sp, 1800000L, "drive_detector_min_time_since_phantom", "1800000"),
                    Sp.getBooleanPreference(sp, "drive_detector_use_phantom_detection", AppConfiguration.PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT),
                    Sp.getBooleanPreference(sp, "drive_detector_allow_mock_phantoms", AppConfiguration.PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT),
                    Sp.getBooleanPreference(sp, "drive_detector_suppress_on_unchanged_wifi", AppConfiguration.PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT),
                    Sp.getPreferenceAsFloat(sp, 11.0F, "drive_detector_ignore_walk_speed", "11"),
                    Sp.getPreferenceAsFloat(sp, 250.0F, "drive_detector_wifi_loss_distance", "250"));
        }
        return instance;
    }
}
