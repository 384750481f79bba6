package com.talvario.sdk.types;

import d.g.d.Gson;
import d.g.d.JsonObject;

/**
 * Settings for the phone-only impact detector, built from a JSON string or field by field. All
 * fields are final, so an instance never changes after construction.
 */
public class FePhoneOnlyImpactConfig {
    /**
     * Key for this whole config block. This class never reads it itself.
     */
    public static final String PHONE_ONLY_IMPACT_CONFIG_KEY = "phone_only_impact_detector";

    /**
     * Each *_DEFAULT is used in two places: when the whole input is null or empty, and when only
     * that one key is absent. Changing a default affects both cases.
     */
    public static final float IMPACT_JERK_THRESHOLD_DEFAULT = 115.0f;
    public static final String IMPACT_JERK_THRESHOLD_KEY = "impactJerkThreshold";

    public static final boolean IMPACT_DETECTION_ENABLED_DEFAULT = true;
    public static final String IMPACT_DETECTION_ENABLED_KEY = "impactDetectionEnabled";

    public static final int LOW_SPEED_THRESHOLD_DEFAULT = 5;
    public static final String LOW_SPEED_THRESHOLD_KEY = "lowSpeedThreshold";

    public static final int CHANGE_SPEED_THRESHOLD_DEFAULT = -10;
    public static final String CHANGE_SPEED_THRESHOLD_KEY = "changeSpeedThreshold";

    public static final int CHANGE_SPEED_WINDOW_DEFAULT = 5;
    public static final String CHANGE_SPEED_WINDOW_KEY = "changeSpeedWindow";

    public static final int CHANGE_SPEED_SECONDS_BEFORE_DEFAULT = 5;
    public static final String CHANGE_SPEED_SECONDS_BEFORE_KEY = "changeSpeedSecondsBefore";

    public static final int CHANGE_SPEED_SECONDS_AFTER_DEFAULT = 5;
    public static final String CHANGE_SPEED_SECONDS_AFTER_KEY = "changeSpeedSecondsAfter";

    public static final int LOW_SPEED_WINDOW_DEFAULT = 5;
    public static final String LOW_SPEED_WINDOW_KEY = "lowSpeedWindow";

    public static final int SLOW_DOWN_WINDOW_DEFAULT = 15;
    public static final String SLOW_DOWN_WINDOW_KEY = "slowDownWindow";

    public static final int IMPACT_SLEEP_TICKS_DEFAULT = 10;
    public static final String IMPACT_SLEEP_TICKS_KEY = "impactSleepTicks";

    public static final float EWMA_GRAV_ALPHA_VALUE_DEFAULT = 0.2f;
    public static final String EWMA_GRAV_ALPHA_VALUE_KEY = "ewmaGravAlphaValue";

    /**
     * Kept as double because 1e99 is beyond the float range of about 3.4e38. The alpha values fit
     * in float.
     */
    public static final double EWMA_GRAV_RESET_THRESHOLD_DEFAULT = 1e99;
    public static final String EWMA_GRAV_RESET_THRESHOLD_KEY = "ewmaGravResetThreshold";

    public static final float EWMA_ACCEL_ALPHA_VALUE_DEFAULT = 0.5f;
    public static final String EWMA_ACCEL_ALPHA_VALUE_KEY = "ewmaAccelAlphaValue";

    public static final double EWMA_ACCEL_RESET_THRESHOLD_DEFAULT = 1e99;
    public static final String EWMA_ACCEL_RESET_THRESHOLD_KEY = "ewmaAccelResetThreshold";


    /**
     * Adding a field means updating both constructors, equals and toString. It must be assigned in
     * both the JSON branch and the default branch, or the final field will not compile.
     */
    public final boolean impactDetectionEnabled;

    public final float impactJerkThreshold;

    public final int lowSpeedThreshold;

    public final int changeSpeedThreshold;

    public final int changeSpeedWindow;
    
    public final int changeSpeedSecondsBefore;
    
    public final int changeSpeedSecondsAfter;

    public final int lowSpeedWindow;

    public final int slowDownWindow;

    public final int impactSleepTicks;


    public final float ewmaGravAlphaValue;
    public final double ewmaGravResetThreshold;
    public final float ewmaAccelAlphaValue;
    public final double ewmaAccelResetThreshold;


    /**
     * Null or empty input gives all defaults. Otherwise only the keys listed below are read and
     * any other keys are ignored.
     */
    public FePhoneOnlyImpactConfig(String inConfig) {
        if (inConfig != null && inConfig.length() != 0) {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.d(inConfig, JsonObject.class);

            // Every field uses the same pattern: it is read only when the presence check for its
            // key passes, and otherwise gets its default. For example, {"lowSpeedThreshold":8}
            // gives lowSpeedThreshold 8 and defaults everywhere else.
            this.impactDetectionEnabled = jsonObject.C().contains(IMPACT_DETECTION_ENABLED_KEY) ? jsonObject.A(IMPACT_DETECTION_ENABLED_KEY).c() : IMPACT_DETECTION_ENABLED_DEFAULT;

            this.impactJerkThreshold = jsonObject.C().contains(IMPACT_JERK_THRESHOLD_KEY) ? jsonObject.A(IMPACT_JERK_THRESHOLD_KEY).k() : IMPACT_JERK_THRESHOLD_DEFAULT;

            this.lowSpeedThreshold = jsonObject.C().contains(LOW_SPEED_THRESHOLD_KEY) ? jsonObject.A(LOW_SPEED_THRESHOLD_KEY).q() : LOW_SPEED_THRESHOLD_DEFAULT;

            this.changeSpeedThreshold = jsonObject.C().contains(CHANGE_SPEED_THRESHOLD_KEY) ? jsonObject.A(CHANGE_SPEED_THRESHOLD_KEY).q() : CHANGE_SPEED_THRESHOLD_DEFAULT;

            this.changeSpeedWindow = jsonObject.C().contains(CHANGE_SPEED_WINDOW_KEY) ? jsonObject.A(CHANGE_SPEED_WINDOW_KEY).q() : CHANGE_SPEED_WINDOW_DEFAULT;

            this.changeSpeedSecondsBefore = jsonObject.C().contains(CHANGE_SPEED_SECONDS_BEFORE_KEY) ? jsonObject.A(CHANGE_SPEED_SECONDS_BEFORE_KEY).q() : CHANGE_SPEED_SECONDS_BEFORE_DEFAULT;
            
            this.changeSpeedSecondsAfter = jsonObject.C().contains(CHANGE_SPEED_SECONDS_AFTER_KEY) ? jsonObject.A(CHANGE_SPEED_SECONDS_AFTER_KEY).q() : CHANGE_SPEED_SECONDS_AFTER_DEFAULT;

            this.lowSpeedWindow = jsonObject.C().contains(LOW_SPEED_WINDOW_KEY) ? jsonObject.A(LOW_SPEED_WINDOW_KEY).q() : LOW_SPEED_WINDOW_DEFAULT;

            this.slowDownWindow = jsonObject.C().contains(SLOW_DOWN_WINDOW_KEY) ? jsonObject.A(SLOW_DOWN_WINDOW_KEY).q() : SLOW_DOWN_WINDOW_DEFAULT;

            this.impactSleepTicks = jsonObject.C().contains(IMPACT_SLEEP_TICKS_KEY) ? jsonObject.A(IMPACT_SLEEP_TICKS_KEY).q() : IMPACT_SLEEP_TICKS_DEFAULT;

            this.ewmaGravAlphaValue = jsonObject.C().contains(EWMA_GRAV_ALPHA_VALUE_KEY) ? jsonObject.A(EWMA_GRAV_ALPHA_VALUE_KEY).k() : EWMA_GRAV_ALPHA_VALUE_DEFAULT;
            this.ewmaGravResetThreshold = jsonObject.C().contains(EWMA_GRAV_RESET_THRESHOLD_KEY) ? jsonObject.A(EWMA_GRAV_RESET_THRESHOLD_KEY).i() : EWMA_GRAV_RESET_THRESHOLD_DEFAULT;

            this.ewmaAccelAlphaValue = jsonObject.C().contains(EWMA_ACCEL_ALPHA_VALUE_KEY) ? jsonObject.A(EWMA_ACCEL_ALPHA_VALUE_KEY).k() : EWMA_ACCEL_ALPHA_VALUE_DEFAULT;
            this.ewmaAccelResetThreshold = jsonObject.C().contains(EWMA_ACCEL_RESET_THRESHOLD_KEY) ? jsonObject.A(EWMA_ACCEL_RESET_THRESHOLD_KEY).i() : EWMA_ACCEL_RESET_THRESHOLD_DEFAULT ;

        } else {
            // This branch must assign every field that the JSON branch assigns.
            this.impactDetectionEnabled = IMPACT_DETECTION_ENABLED_DEFAULT;
            this.impactJerkThreshold = IMPACT_JERK_THRESHOLD_DEFAULT;
            this.lowSpeedThreshold = LOW_SPEED_THRESHOLD_DEFAULT;
            this.changeSpeedThreshold = CHANGE_SPEED_THRESHOLD_DEFAULT;
            this.changeSpeedWindow = CHANGE_SPEED_WINDOW_DEFAULT;
            this.changeSpeedSecondsBefore = CHANGE_SPEED_SECONDS_BEFORE_DEFAULT;
            this.changeSpeedSecondsAfter = CHANGE_SPEED_SECONDS_AFTER_DEFAULT;
            this.lowSpeedWindow = LOW_SPEED_WINDOW_DEFAULT;
            this.slowDownWindow = SLOW_DOWN_WINDOW_DEFAULT;
            this.impactSleepTicks = IMPACT_SLEEP_TICKS_DEFAULT;
            this.ewmaGravAlphaValue = EWMA_GRAV_ALPHA_VALUE_DEFAULT;
            this.ewmaGravResetThreshold = EWMA_GRAV_RESET_THRESHOLD_DEFAULT;
            this.ewmaAccelAlphaValue = EWMA_ACCEL_ALPHA_VALUE_DEFAULT;
            this.ewmaAccelResetThreshold = EWMA_ACCEL_RESET_THRESHOLD_DEFAULT;

        }
    }

  /**
   * Values are stored exactly as given, with no range checks.
   */
  public FePhoneOnlyImpactConfig(boolean _impactDetectionEnabled, float _impactJerkThreshold,
                                       int _lowSpeedThreshold, int _changeSpeedThreshold,
                                       int _changeSpeedWindow, 
                                       int _changeSpeedSecondsBefore, int _changeSpeedSecondsAfter,
                                       int _lowSpeedWindow, int _slowDownWindow,
                                       int _impactSleepTicks,
                                       float _ewmaGravAlphaValue, double _ewmaGravResetThreshold,
                                       float _ewmaAccelAlphaValue, double _ewmaAccelResetThreshold
                                    ) {
        this.impactDetectionEnabled = _impactDetectionEnabled;
        this.impactJerkThreshold = _impactJerkThreshold;
        this.lowSpeedThreshold = _lowSpeedThreshold;
        this.changeSpeedThreshold = _changeSpeedThreshold;
        this.changeSpeedWindow = _changeSpeedWindow;
        this.changeSpeedSecondsBefore = _changeSpeedSecondsBefore;
        this.changeSpeedSecondsAfter = _changeSpeedSecondsAfter;
        this.lowSpeedWindow = _lowSpeedWindow;
        this.slowDownWindow = _slowDownWindow;
        this.impactSleepTicks = _impactSleepTicks;
        this.ewmaGravAlphaValue = _ewmaGravAlphaValue;
        this.ewmaGravResetThreshold = _ewmaGravResetThreshold;
        this.ewmaAccelAlphaValue = _ewmaAccelAlphaValue;
        this.ewmaAccelResetThreshold = _ewmaAccelResetThreshold;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && FePhoneOnlyImpactConfig.class == o.getClass()) {
            FePhoneOnlyImpactConfig that = (FePhoneOnlyImpactConfig)o;
            if (this.impactDetectionEnabled != that.impactDetectionEnabled) {
                return false;
            } else if (this.impactJerkThreshold != that.impactJerkThreshold) {
                return false;
            } else if (this.lowSpeedThreshold != that.lowSpeedThreshold) {
                return false;
            } else if (this.changeSpeedThreshold != that.changeSpeedThreshold) {
                return false;
            } else if (this.changeSpeedWindow != that.changeSpeedWindow) {
                return false;
            } else if (this.changeSpeedSecondsBefore != that.changeSpeedSecondsBefore) {
                return false;
            } else if (this.changeSpeedSecondsAfter != that.changeSpeedSecondsAfter) {
                return false;
            } else if (this.lowSpeedWindow != that.lowSpeedWindow) {
                return false;
            } else if (this.slowDownWindow != that.slowDownWindow) {
                return false;
            } else if (this.impactSleepTicks != that.impactSleepTicks) {
                return false;
            } else if (this.ewmaGravAlphaValue != that.ewmaGravAlphaValue) {
                return false;
            } else if (this.ewmaGravResetThreshold != that.ewmaGravResetThreshold){
                return false;
            } else if (this.ewmaAccelAlphaValue != that.ewmaAccelAlphaValue) {
                return false;
            } else if (this.ewmaAccelResetThreshold != that.ewmaAccelResetThreshold){
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.a.put(IMPACT_DETECTION_ENABLED_KEY, jsonObject.y(this.impactDetectionEnabled));
        jsonObject.a.put(IMPACT_JERK_THRESHOLD_KEY, jsonObject.y(this.impactJerkThreshold));
        jsonObject.a.put(LOW_SPEED_THRESHOLD_KEY, jsonObject.y(this.lowSpeedThreshold));
        jsonObject.a.put(CHANGE_SPEED_THRESHOLD_KEY, jsonObject.y(this.changeSpeedThreshold));
        jsonObject.a.put(CHANGE_SPEED_WINDOW_KEY, jsonObject.y(this.changeSpeedWindow));
        jsonObject.a.put(CHANGE_SPEED_SECONDS_BEFORE_KEY, jsonObject.y(this.changeSpeedSecondsBefore));
        jsonObject.a.put(CHANGE_SPEED_SECONDS_AFTER_KEY, jsonObject.y(this.changeSpeedSecondsAfter));
        jsonObject.a.put(LOW_SPEED_WINDOW_KEY, jsonObject.y(this.lowSpeedWindow));
        jsonObject.a.put(SLOW_DOWN_WINDOW_KEY, jsonObject.y(this.slowDownWindow));
        jsonObject.a.put(IMPACT_SLEEP_TICKS_KEY, jsonObject.y(this.impactSleepTicks));
        jsonObject.a.put(EWMA_GRAV_ALPHA_VALUE_KEY, jsonObject.y(this.ewmaGravAlphaValue));
        jsonObject.a.put(EWMA_GRAV_RESET_THRESHOLD_KEY, jsonObject.y(this.ewmaGravResetThreshold));
        jsonObject.a.put(EWMA_ACCEL_ALPHA_VALUE_KEY, jsonObject.y(this.ewmaAccelAlphaValue));
        jsonObject.a.put(EWMA_ACCEL_RESET_THRESHOLD_KEY, jsonObject.y(this.ewmaAccelResetThreshold));

        return jsonObject.toString();

    }
}
