/*
 * Holds one battery reading as immutable values and compares readings by all four fields.
 */
package com.talvario.sdk.tuple;

/**
 * A battery reading: level (percent), whether it charges and from what.
 */
public class BatteryTuple {
    public final int level;
    public final boolean charging;
    public final int plugged;
    public final float temperature;

    public BatteryTuple(int level, boolean charging, int plugged, float temperature) {
        this.level = level;
        this.charging = charging;
        this.plugged = plugged;
        this.temperature = temperature;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BatteryTuple)) {
            return false;
        }
        BatteryTuple other = (BatteryTuple) o;
        return other.level == level && other.charging == charging && other.plugged == plugged
                && other.temperature == temperature;
    }

    @Override
    public int hashCode() {
        // temperature is left out of the hash. This still agrees with equals, because equal
        // readings share level, charging and plugged. Readings that differ only in temperature
        // share a hash.
        return level * 31 + (charging ? 1 : 0) + plugged * 7;
    }
}
