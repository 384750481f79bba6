package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.util.Sp;

/**
 * Battery state from the sticky ACTION_BATTERY_CHANGED broadcast: the tuple written with trips,
 * whether there is enough charge to record, and the drain rate since the point taken at the last
 * power change.
 */
public class BatteryMonitor {

    private static final String TAG = "BatteryMonitor";

    private static BatteryMonitor instance;

    private final Context context;
    private BatteryTuple lastTuple;
    private Boolean lastSufficient;
    private BatteryTuple pointTuple;
    private long pointTime;

    private BatteryMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BatteryMonitor get(Context context) {
        if (instance == null) {
            instance = new BatteryMonitor(context);
        }
        return instance;
    }

    /**
     * The current reading, or null when the platform gives none.
     */
    public synchronized BatteryTuple getBatteryTuple() {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return lastTuple;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int percent = (level >= 0 && scale > 0) ? (level * 100 / scale) : -1;
        int state = status.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        boolean charging = state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;
        int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        float temperature = status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        lastTuple = new BatteryTuple(percent, charging, plugged, temperature);
        return lastTuple;
    }

    public boolean isCharging() {
        BatteryTuple tuple = getBatteryTuple();
        return tuple != null && tuple.charging;
    }

    /**
     * Charging, or at least the minimum level (Sp "min_battery_level_to_record", 15 %); an
     * unknown level counts as enough. A tag start asks with forTag and may go 5 % lower.
     */
    public boolean hasSufficientBattery(boolean forTag) {
        BatteryTuple tuple = getBatteryTuple();
        if (tuple == null || tuple.level < 0 || tuple.charging) {
            return true;
        }
        int min = Sp.getPreferenceAsPositiveInteger(Sp.get(context), 15, "min_battery_level_to_record", "15");
        if (forTag) {
            min = Math.max(0, min - 5);
        }
        return tuple.level >= min;
    }

    /**
     * Enough battery to record a phone trip (see hasSufficientBattery).
     */
    public boolean isBatteryOkToRecordDrive() {
        return hasSufficientBattery(false);
    }

    /**
     * Takes a new drain point (level and time) when the power source changes or a trip starts.
     */
    public synchronized void onPowerChanged() {
        pointTuple = getBatteryTuple();
        pointTime = Clock.elapsedRealtime();
    }

    public synchronized void discardBatteryPoint() {
        pointTuple = null;
    }

    /**
     * Percent per hour lost since the drain point, or null without a point, while charging, or
     * less than a minute after it.
     */
    public synchronized Float getBatteryDrainRate() {
        BatteryTuple now = getBatteryTuple();
        long elapsed = Clock.elapsedRealtime() - pointTime;
        if (pointTuple == null || now == null || now.charging || pointTuple.charging || elapsed < 60000L) {
            return null;
        }
        return (pointTuple.level - now.level) * 3600000f / elapsed;
    }

    /**
     * Reads the battery again and, when the recording verdict changed (or always when forced),
     * tells the service through ACTION_BATTERY_STATUS.
     */
    public void update(boolean force) {
        boolean sufficient = hasSufficientBattery(false);
        boolean changed;
        synchronized (this) {
            changed = lastSufficient == null || lastSufficient != sufficient;
            lastSufficient = sufficient;
        }
        if (changed || force) {
            CLog.i(TAG, "battery sufficient=" + sufficient);
            Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
            intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", sufficient);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void recheck() {
        update(false);
    }
}
