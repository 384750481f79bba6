/*
 * Holds fourteen immutable tuning values for a phone-only impact detector, built either from a
 * JSON string or from explicit arguments. The string constructor reads each value under its own
 * key. When a key is absent it falls back to that field's default constant, so partial or missing
 * configs are accepted. toString writes the values back out as JSON under the same keys. equals
 * and hashCode cover all fourteen fields, so instances compare alike whichever constructor built
 * them.
 */
package com.talvario.sdk.types;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Objects;

public class FePhoneOnlyImpactConfig {
    public static final String PHONE_ONLY_IMPACT_CONFIG_KEY = "phone_only_impact_detector";

    /**
     * Each DEFAULT constant pairs with the KEY constant below it. The key is the JSON property
     * name that the string constructor reads and toString writes, and the default fills in when
     * that key is absent.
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

    /**
     * The alpha values are floats while the reset thresholds are doubles, and the JSON branch
     * reads each with the matching getAsFloat or getAsDouble.
     */
    public static final float EWMA_GRAV_ALPHA_VALUE_DEFAULT = 0.2f;
    public static final String EWMA_GRAV_ALPHA_VALUE_KEY = "ewmaGravAlphaValue";

    /**
     * Stored as a double because 1e99 lies beyond the float range, which tops out near 3.4e38;
     * narrowed to a float it would become infinity.
     */
    public static final double EWMA_GRAV_RESET_THRESHOLD_DEFAULT = 1e99;
    public static final String EWMA_GRAV_RESET_THRESHOLD_KEY = "ewmaGravResetThreshold";

    public static final float EWMA_ACCEL_ALPHA_VALUE_DEFAULT = 0.5f;
    public static final String EWMA_ACCEL_ALPHA_VALUE_KEY = "ewmaAccelAlphaValue";

    public static final double EWMA_ACCEL_RESET_THRESHOLD_DEFAULT = 1e99;
    public static final String EWMA_ACCEL_RESET_THRESHOLD_KEY = "ewmaAccelResetThreshold";


    /**
     * Adding a field means updating both constructors, equals, hashCode and toString. It must be assigned in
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


    /**
     * These are two pairs, grav then accel, each an alpha value followed by a reset threshold;
     * equals, hashCode and toString handle them in this same order.
     */
    public final float ewmaGravAlphaValue;
    public final double ewmaGravResetThreshold;
    public final float ewmaAccelAlphaValue;
    public final double ewmaAccelResetThreshold;


    /**
     * Null or zero-length text takes the default branch, and anything else is parsed by Gson into
     * a JsonObject. Malformed text, or a top-level value that is not an object, makes Gson throw,
     * so no instance is built. The text {} is non-empty and gets parsed, but every key is absent,
     * so the result equals the default branch.
     */
    public FePhoneOnlyImpactConfig(String inConfig) {
        if (inConfig != null && inConfig.length() != 0) {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(inConfig, JsonObject.class);

            // Every field follows the same rule: a present key is converted with the getter for
            // the field's type, and an absent key gives the default. Example:
            // {"lowSpeedThreshold":8} yields lowSpeedThreshold 8 and leaves impactJerkThreshold at
            // 115.0f. If a key is present with JSON null, the getter throws
            // UnsupportedOperationException, because contains sees the key but get returns
            // JsonNull. A string such as "yes" here reads as false.
            this.impactDetectionEnabled = jsonObject.keySet().contains(IMPACT_DETECTION_ENABLED_KEY) ? jsonObject.get(IMPACT_DETECTION_ENABLED_KEY).getAsBoolean() : IMPACT_DETECTION_ENABLED_DEFAULT;

            // A JSON integer such as 120 is accepted here and becomes 120.0f through getAsFloat.
            this.impactJerkThreshold = jsonObject.keySet().contains(IMPACT_JERK_THRESHOLD_KEY) ? jsonObject.get(IMPACT_JERK_THRESHOLD_KEY).getAsFloat() : IMPACT_JERK_THRESHOLD_DEFAULT;

            this.lowSpeedThreshold = jsonObject.keySet().contains(LOW_SPEED_THRESHOLD_KEY) ? jsonObject.get(LOW_SPEED_THRESHOLD_KEY).getAsInt() : LOW_SPEED_THRESHOLD_DEFAULT;

            this.changeSpeedThreshold = jsonObject.keySet().contains(CHANGE_SPEED_THRESHOLD_KEY) ? jsonObject.get(CHANGE_SPEED_THRESHOLD_KEY).getAsInt() : CHANGE_SPEED_THRESHOLD_DEFAULT;

            this.changeSpeedWindow = jsonObject.keySet().contains(CHANGE_SPEED_WINDOW_KEY) ? jsonObject.get(CHANGE_SPEED_WINDOW_KEY).getAsInt() : CHANGE_SPEED_WINDOW_DEFAULT;

            this.changeSpeedSecondsBefore = jsonObject.keySet().contains(CHANGE_SPEED_SECONDS_BEFORE_KEY) ? jsonObject.get(CHANGE_SPEED_SECONDS_BEFORE_KEY).getAsInt() : CHANGE_SPEED_SECONDS_BEFORE_DEFAULT;
            
            this.changeSpeedSecondsAfter = jsonObject.keySet().contains(CHANGE_SPEED_SECONDS_AFTER_KEY) ? jsonObject.get(CHANGE_SPEED_SECONDS_AFTER_KEY).getAsInt() : CHANGE_SPEED_SECONDS_AFTER_DEFAULT;

            this.lowSpeedWindow = jsonObject.keySet().contains(LOW_SPEED_WINDOW_KEY) ? jsonObject.get(LOW_SPEED_WINDOW_KEY).getAsInt() : LOW_SPEED_WINDOW_DEFAULT;

            this.slowDownWindow = jsonObject.keySet().contains(SLOW_DOWN_WINDOW_KEY) ? jsonObject.get(SLOW_DOWN_WINDOW_KEY).getAsInt() : SLOW_DOWN_WINDOW_DEFAULT;

            this.impactSleepTicks = jsonObject.keySet().contains(IMPACT_SLEEP_TICKS_KEY) ? jsonObject.get(IMPACT_SLEEP_TICKS_KEY).getAsInt() : IMPACT_SLEEP_TICKS_DEFAULT;

            this.ewmaGravAlphaValue = jsonObject.keySet().contains(EWMA_GRAV_ALPHA_VALUE_KEY) ? jsonObject.get(EWMA_GRAV_ALPHA_VALUE_KEY).getAsFloat() : EWMA_GRAV_ALPHA_VALUE_DEFAULT;
            this.ewmaGravResetThreshold = jsonObject.keySet().contains(EWMA_GRAV_RESET_THRESHOLD_KEY) ? jsonObject.get(EWMA_GRAV_RESET_THRESHOLD_KEY).getAsDouble() : EWMA_GRAV_RESET_THRESHOLD_DEFAULT;

            this.ewmaAccelAlphaValue = jsonObject.keySet().contains(EWMA_ACCEL_ALPHA_VALUE_KEY) ? jsonObject.get(EWMA_ACCEL_ALPHA_VALUE_KEY).getAsFloat() : EWMA_ACCEL_ALPHA_VALUE_DEFAULT;
            this.ewmaAccelResetThreshold = jsonObject.keySet().contains(EWMA_ACCEL_RESET_THRESHOLD_KEY) ? jsonObject.get(EWMA_ACCEL_RESET_THRESHOLD_KEY).getAsDouble() : EWMA_ACCEL_RESET_THRESHOLD_DEFAULT ;

        } else {
            // These must use the same constants as the JSON fallbacks; otherwise an empty string
            // and {} would build unequal configs.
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
   * Stores the arguments as given, with no range or sign checks. Parameter order follows field
   * declaration order. Neighbouring int slots share a type, so swapping _lowSpeedWindow and
   * _slowDownWindow still compiles and silently exchanges the two values.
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

    /**
     * Requires the exact same class, so a subclass instance never equals a base instance. Floats
     * and doubles are compared with primitive !=, so 0.0 and -0.0 match, while two distinct
     * configs holding NaN in the same field do not.
     */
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

    /**
     * Hashes the same fourteen fields that equals compares, so equal configs share a hash.
     */
    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        return Objects.hash(impactDetectionEnabled, impactJerkThreshold + 0.0f, lowSpeedThreshold,
                changeSpeedThreshold, changeSpeedWindow, changeSpeedSecondsBefore,
                changeSpeedSecondsAfter, lowSpeedWindow, slowDownWindow, impactSleepTicks,
                ewmaGravAlphaValue + 0.0f, ewmaGravResetThreshold + 0.0d,
                ewmaAccelAlphaValue + 0.0f, ewmaAccelResetThreshold + 0.0d);
    }

    @Override
    public String toString() {
        // Emits JSON rather than a labelled dump, writing every field under the key the string
        // constructor reads. For ordinary finite values, passing this text back to that
        // constructor yields an equal config.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(IMPACT_DETECTION_ENABLED_KEY, this.impactDetectionEnabled);
        jsonObject.addProperty(IMPACT_JERK_THRESHOLD_KEY, this.impactJerkThreshold);
        jsonObject.addProperty(LOW_SPEED_THRESHOLD_KEY, this.lowSpeedThreshold);
        jsonObject.addProperty(CHANGE_SPEED_THRESHOLD_KEY, this.changeSpeedThreshold);
        jsonObject.addProperty(CHANGE_SPEED_WINDOW_KEY, this.changeSpeedWindow);
        jsonObject.addProperty(CHANGE_SPEED_SECONDS_BEFORE_KEY, this.changeSpeedSecondsBefore);
        jsonObject.addProperty(CHANGE_SPEED_SECONDS_AFTER_KEY, this.changeSpeedSecondsAfter);
        jsonObject.addProperty(LOW_SPEED_WINDOW_KEY, this.lowSpeedWindow);
        jsonObject.addProperty(SLOW_DOWN_WINDOW_KEY, this.slowDownWindow);
        jsonObject.addProperty(IMPACT_SLEEP_TICKS_KEY, this.impactSleepTicks);
        jsonObject.addProperty(EWMA_GRAV_ALPHA_VALUE_KEY, this.ewmaGravAlphaValue);
        jsonObject.addProperty(EWMA_GRAV_RESET_THRESHOLD_KEY, this.ewmaGravResetThreshold);
        jsonObject.addProperty(EWMA_ACCEL_ALPHA_VALUE_KEY, this.ewmaAccelAlphaValue);
        jsonObject.addProperty(EWMA_ACCEL_RESET_THRESHOLD_KEY, this.ewmaAccelResetThreshold);

        return jsonObject.toString();

    }
}
