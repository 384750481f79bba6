package com.talvario.sdk;

import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the platform holds back power saving for the app (it is on the battery-optimization
 * whitelist).
 */
public class PowerStateMonitor {
    private final Context context;

    public PowerStateMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isPowerSaveInhibited() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
