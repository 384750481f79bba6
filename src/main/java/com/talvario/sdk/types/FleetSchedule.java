/*
 * Carries a standby flag and an optional end time, and converts them to and from an Android Intent
 * whose extras use fixed key strings. toIntent builds the intent under a fixed action, and
 * fromIntent reads the same extras back, so a round trip keeps both values.
 */
package com.talvario.sdk.types;

import android.content.Intent;

import java.util.Date;

public class FleetSchedule {
    public final boolean inStandby;
    public final Date endTime;

    public FleetSchedule(boolean inStandby, Date endTime) {
        this.inStandby = inStandby;
        this.endTime = endTime;
    }

    /**
     * Create a FleetSchedule from a recording schedule intent.
     */
    public static FleetSchedule fromIntent(Intent intent) {
        Date endTime = null;
        // The hasExtra check keeps a missing key from turning getLongExtra's fallback of 0 into a
        // Date at the epoch, so endTime stays null instead.
        if (intent.hasExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS")) {
            long value = intent.getLongExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", 0);
            endTime = new Date(value);
        }
        // A missing standby extra reads as false.
        return new FleetSchedule(intent.getBooleanExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false), endTime);
    }

    public static Intent toIntent(FleetSchedule fleetSchedule) {
        Intent result = new Intent("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
        // A null schedule still yields an intent with standby false and no end time, which
        // fromIntent reads back as (false, null).
        if (fleetSchedule == null) {
            result.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false);
        } else {
            result.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", fleetSchedule.inStandby);
            if (fleetSchedule.endTime != null) {
                result.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", fleetSchedule.endTime.getTime());
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FleetSchedule.class != o.getClass()) return false;

        FleetSchedule that = (FleetSchedule) o;

        if (inStandby != that.inStandby) return false;
        // Two null end times count as equal; one null and one set do not.
        return endTime != null ? endTime.equals(that.endTime) : that.endTime == null;

    }

    @Override
    public int hashCode() {
        int result = (inStandby ? 1 : 0);
        // Combines the fields with the usual 31 multiplier, so a null endTime contributes 0 and
        // (true, null) hashes to 31.
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[inStandby=" + inStandby + ", endTime=" + endTime + ']';
    }
}
