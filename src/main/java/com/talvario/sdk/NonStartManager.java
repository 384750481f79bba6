package com.talvario.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.List;

/**
 * Why an automatic or tag trip start would be refused now, and whether trips may be recorded at
 * all for this user. It reads the device and the stored settings directly, so every SDK part
 * (the environment, the detector, the tag code) can ask it.
 */
public class NonStartManager {

    /**
     * The key StandbyModeManager keeps the standby end time under; standby lasts while it exists.
     */
    private static final String PREF_STANDBY_END_TIME = "com.talvario.ixviria.PREF_STANDBY_END_TIME";

    private static NonStartManager instance;

    private final CoreEnv env;

    private NonStartManager(CoreEnv env) {
        this.env = env;
    }

    public static synchronized NonStartManager get(CoreEnv env) {
        if (instance == null) {
            instance = new NonStartManager(env);
        }
        return instance;
    }

    /**
     * Every reason that holds now, in a fixed order; empty when a start may go ahead.
     */
    public List<NonStartReasons> getNonStartReasons() {
        Context context = env.getContext();
        Configuration configuration = AppConfiguration.getConfiguration(context);
        List<NonStartReasons> reasons = new ArrayList<>();
        if (!UserManager.get(context).isAuthenticated()) {
            reasons.add(NonStartReasons.NO_AUTH);
        }
        if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
            reasons.add(NonStartReasons.LOCATION_PERMISSION_MISSING);
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            reasons.add(NonStartReasons.LOCATION_DISABLED);
        }
        String activityPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACTIVITY_RECOGNITION : "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        if (!isGranted(context, activityPermission)) {
            reasons.add(NonStartReasons.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
        }
        DriveDetectorType detector = configuration.getActiveDriveDetector();
        if (detector == DriveDetectorType.TAG || detector == DriveDetectorType.EXTERNAL_WITH_TAG) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                reasons.add(NonStartReasons.BT_DISABLED);
            }
        }
        if (Sp.get(context).contains(PREF_STANDBY_END_TIME)) {
            reasons.add(NonStartReasons.STANDBY);
        }
        if (!BatteryMonitor.get(context).hasSufficientBattery(false)) {
            reasons.add(NonStartReasons.LOW_BATTERY);
        }
        if (BatteryOptimizationUtils.isInPowerSave(context)) {
            reasons.add(NonStartReasons.POWER_SAVE);
        }
        if (configuration.isFleetUser() && FleetScheduleManager.get(context).isOffDuty()) {
            reasons.add(NonStartReasons.OFF_DUTY);
        }
        return reasons;
    }

    /**
     * A signed-in user whose drive detection is switched on.
     */
    public boolean isTripRecordingEnabled() {
        UserManager um = env.getUserManager();
        return um.isAuthenticated() && um.isDriveDetectionActive();
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
