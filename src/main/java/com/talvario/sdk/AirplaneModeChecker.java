package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.talvario.sdk.tuple.Location;

/**
 * Airplane mode, and the location fix to trust while it is on: network fixes do not move then,
 * so the last fix from before airplane mode stands for later ones.
 */
public class AirplaneModeChecker {

    private static AirplaneModeChecker instance;

    private final Context context;
    private Location beforeAirplaneMode;

    private AirplaneModeChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AirplaneModeChecker get(Context context) {
        if (instance == null) {
            instance = new AirplaneModeChecker(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Outside airplane mode the fix is kept (and remembered); in it, a non-GPS fix is replaced by
     * the last fix remembered before.
     */
    public synchronized Location constrainLocation(SharedPreferences.Editor editor, Location loc) {
        if (!isEnabled() || loc.gps) {
            beforeAirplaneMode = loc;
            return loc;
        }
        return beforeAirplaneMode != null ? beforeAirplaneMode : loc;
    }
}
