package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.util.Sp;

import java.util.Date;

/**
 * The trip recording service as the app sees it: recording state, standby, the connected tag and
 * device log uploads. The recording level follows the service's RECORDING_STATE_CHANGE broadcasts
 * and each change is posted on the bus. Standby is handed to the service's StandbyModeManager.
 */
public class TelematicsServiceManager extends AbstractManager {
    private static final String TAG = "TelematicsServiceManager";
    public static final String ACTION_RECORDING_STATE_CHANGE = "com.talvario.action.RECORDING_STATE_CHANGE";
    public static final String EXTRA_RECORDING_STATE_CHANGE_DATA = "com.talvario.extra.RECORDING_STATE_CHANGE_DATA";
    private static final String PREF_STANDBY_DURATION_MINUTES = "com.talvario.ixviria.PREF_STANDBY_DURATION_MINUTES";

    private volatile RecordingLevel recordingLevel = RecordingLevel.LOW;

    public TelematicsServiceManager(Model model) {
        super(model);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                RecordingLevel level = intent.getParcelableExtra(EXTRA_RECORDING_STATE_CHANGE_DATA);
                if (level != null) {
                    CLog.i(TAG, "recording level " + level);
                    recordingLevel = level;
                    BusProvider.getInstance().post(level);
                }
            }
        }, new IntentFilter(ACTION_RECORDING_STATE_CHANGE));
    }

    /** HIGH while the service records a trip, LOW otherwise. */
    public RecordingLevel getRecordingLevel() {
        return recordingLevel;
    }

    /** The MAC address of the tag connected now, or null when none is. */
    public String getConnectedTagMacAddress() {
        TagSummary tag = TagDb.get(context).getConnectedTagSummary();
        return tag == null ? null : tag.mac;
    }

    /** Posts the summaries of all known tags on the bus. */
    public void loadTagSummaries() {
        checkPreconditions();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new TagSummaries(TagDb.get(context).getTagSummaryList()));
            }
        }).start();
    }

    /** Posts the phone's battery level and charging state on the bus. */
    public void loadBatteryState() {
        checkPreconditions();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        boolean charging = false;
        if (battery != null) {
            int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (raw >= 0 && scale > 0) {
                level = raw * 100 / scale;
            }
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }
        BusProvider.getInstance().post(new BatteryState(level, charging));
    }

    /**
     * The standby duration the user chose, while that standby lasts; 0 when the service is not in
     * standby (never set, turned off, or over).
     */
    public int getStandbyDurationMinutes() {
        long end = StandbyModeManager.get(context).getStandbyEndTime();
        if (end <= Clock.now()) {
            return 0;
        }
        return Sp.get().getInt(PREF_STANDBY_DURATION_MINUTES, 0);
    }

    /**
     * Puts the service in standby for this many minutes from now; 0 (or less) ends standby. The
     * service is told to look at its state again.
     */
    public void setStandbyDurationMinutes(int minutes) {
        CLog.i(TAG, "setStandbyDurationMinutes " + minutes);
        if (minutes > 0) {
            Sp.get().edit()
                    .putInt(PREF_STANDBY_DURATION_MINUTES, minutes)
                    .apply();
        } else {
            Sp.get().edit()
                    .remove(PREF_STANDBY_DURATION_MINUTES)
                    .apply();
        }
        StandbyModeManager.get(context).setStandbyMinutes(minutes);
    }

    /** Posts when standby ends on the bus, with a null date when the service is not in standby. */
    public void loadStandbyEndTime() {
        checkPreconditions();
        long end = StandbyModeManager.get(context).getStandbyEndTime();
        BusProvider.getInstance().post(new StandbyEndDate(end > Clock.now() ? new Date(end) : null));
    }

    /** Closes the current device log and has the logs uploaded to the server. */
    public void uploadDeviceLogs() {
        CLog.init(context);
        CLog.rotate(true);
    }
}
