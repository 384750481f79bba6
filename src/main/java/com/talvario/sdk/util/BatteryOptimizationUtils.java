package com.talvario.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.talvario.sdk.types.AppImportance;

/**
 * The platform's power-saving states that hold back background recording.
 */
public class BatteryOptimizationUtils {

    /**
     * This process's importance now.
     */
    public static AppImportance getAppImportance() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return AppImportance.of(processInfo.importance);
    }

    public static boolean isInPowerSave(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /**
     * Null when the platform cannot say (no PowerManager).
     */
    public static Boolean getIsPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null ? null : pm.isPowerSaveMode();
    }

    public static boolean isInDozeMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isDeviceIdleMode();
    }

    /**
     * Whether the user restricted the app's background work (API 28+); null below that.
     */
    public static Boolean isBackgroundRestricted(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null ? null : am.isBackgroundRestricted();
    }
}
