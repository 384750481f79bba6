package com.talvario.sdk.types;

/**
 * The phone's battery as the recording service sees it: the charge in percent (-1 when unknown)
 * and whether it is charging.
 */
public class BatteryState {
    public final int level;
    public final boolean charging;

    public BatteryState(int level, boolean charging) {
        this.level = level;
        this.charging = charging;
    }

    @Override
    public String toString() {
        return "BatteryState [level=" + level + ", charging=" + charging + "]";
    }
}
