/*
 * Reports whether the device is interactive through PowerManager; with no power service it reports
 * the screen as off.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the screen is on now.
 */
public class ScreenState {
    private final Context context;

    public ScreenState(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }
}
