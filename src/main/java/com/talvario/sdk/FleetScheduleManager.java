package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.util.Sp;

import java.util.Date;

/**
 * A fleet driver's recording schedule: on or off duty, until when. It is kept in Sp as the
 * ACTION_RECORDING_SCHEDULE_CHANGED extras last set.
 */
public class FleetScheduleManager {

    private static final String PREF_IN_STANDBY = "FLEET_SCHEDULE_IN_STANDBY";
    private static final String PREF_END_TS = "FLEET_SCHEDULE_END_TS";

    private static FleetScheduleManager instance;

    private final Context context;

    private FleetScheduleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FleetScheduleManager get(Context context) {
        if (instance == null) {
            instance = new FleetScheduleManager(context);
        }
        return instance;
    }

    /**
     * The schedule in force, or null when none was set.
     */
    public FleetSchedule getSchedule() {
        SharedPreferences sp = Sp.get(context);
        if (!sp.contains(PREF_IN_STANDBY)) {
            return null;
        }
        long end = sp.getLong(PREF_END_TS, 0);
        return new FleetSchedule(sp.getBoolean(PREF_IN_STANDBY, false), end > 0 ? new Date(end) : null);
    }

    /**
     * Off duty while the schedule says standby and its end time, if any, is still ahead.
     */
    public boolean isOffDuty() {
        FleetSchedule schedule = getSchedule();
        if (schedule == null || !schedule.inStandby) {
            return false;
        }
        return schedule.endTime == null || schedule.endTime.getTime() > Clock.now();
    }
}
