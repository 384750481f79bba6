package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;

/**
 * Class for handling Standby Mode related actions.
 */

public class StandbyModeManager {

    private static final String STANDBY_METHOD_AUTOMATIC = "automatic";

    private static final String STANDBY_METHOD_MANUAL = "manual";

    private static final String PREF_STANDBY_END_TIME = "com.talvario.ixviria.PREF_STANDBY_END_TIME";

    private static final String TAG = "StandbyModeManager";

    private static StandbyModeManager s;

    private final CoreEnv env;
    private final ServiceNotifier notifier;

    public StandbyModeManager(CoreEnv env, ServiceNotifier notifier) {
        this.env = env;
        this.notifier = notifier;

        // Any stored end time that passed more than 10 s ago means the alarm was missed, and
        // standby is cleared here. For example, with wakeup=1,000,000 a now of 1,010,001 clears
        // it, but a now of 1,009,999 leaves it for the alarm.
        long wakeup = getStandbyEndTime();
        long now = System.currentTimeMillis();
        if (wakeup > 0 && now - 10000 > wakeup) {
            // our alarm was supposed to go off in the past, so clear it
            CLog.w(TAG, "Missed our wakeup alarm was=" + wakeup + " now=" + now);
            // Clearing goes through the manual path, so the stored end time is removed, a manual
            // STANDBY_OFF event is recorded, and the notification and alarm are cancelled.
            setStandbyMinutes(0);
        }
    }

    /**
     * Set an alarm to end Standby mode if the app does not get started up (or boots) before the end
     * of the Standby time.
     *
     * @param time the time at which we should set the alarm, or 0 to only clear it.
     */
    private void setAlarm(long time) {
        Context context = env.getContext();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            CLog.e(TAG, "Alarm manager does not exist");
            return;
        }
        Intent intent = new Intent(context, StandbyModeReceiver.class);
        intent.setAction(StandbyModeReceiver.ACTION_STANDBY_MODE_ENDED);
        // The context, request code 0 and intent are the same on every call, so this always names
        // the same alarm. The cancel below then replaces any earlier one, and at most one standby
        // alarm is pending.
        PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(p);
        if (time > 0) {
            CLog.i(TAG, "setAlarm for " + time);
            // An RTC alarm does not wake the device. It fires at or after the given wall-clock
            // time, once the device is awake.
            am.set(AlarmManager.RTC, time, p);
        } else {
            CLog.i(TAG, "cleared alarm (if one existed)");
        }
    }

    /**
     * This is a lazily created process-wide instance, guarded by the class lock.
     */
    public static synchronized StandbyModeManager get(Context context) {
        if (s == null) {
            s = new StandbyModeManager(new DefaultCoreEnv(context), ServiceNotifier.get(context));
        }
        return s;
    }

    /**
     * Exit Standby mode.
     */
    public void exitStandby() {
        long now = System.currentTimeMillis();
        long supposedToEndAt = env.getSp().getLong(PREF_STANDBY_END_TIME, 0);
        CLog.i(TAG, "exiting standby mode at " + now + ", supposed to exit at " + supposedToEndAt);
        // A missing end time is only logged. Standby is still cleared and a STANDBY_OFF event is
        // recorded, so each call records one event.
        if (supposedToEndAt == 0) {
            CLog.w(TAG, "recordExit: did not think we were in standby mode");
        }
        env.getSp().edit()
                .remove(PREF_STANDBY_END_TIME)
                .apply();
        // This path is recorded as "automatic". Standby set or cleared through setStandbyMinutes
        // is recorded as "manual".
        env.getEventsManager().record(createEventTuple(DeviceEvent.STANDBY_OFF, STANDBY_METHOD_AUTOMATIC, null));
        notifier.remove(ServiceNotificationType.STANDBY_MODE);
        LocalBroadcastManager bm = env.getLocalBroadcastManager();
        bm.sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    /**
     * Get the time that Standby ends.
     *
     * @return the time that Standby will end.
     */
    public long getStandbyEndTime() {
        // Returns 0 when no standby end time is stored.
        return Sp.get().getLong(PREF_STANDBY_END_TIME, 0);
    }

    public boolean isInStandby() {
        // Standby means the key exists, whether or not its end time has already passed.
        return Sp.get().contains(PREF_STANDBY_END_TIME);
    }

    /**
     * Set the Standby duration in minutes.
     *
     * @param duration the standby duration in minutes.
     */
    public void setStandbyMinutes(int duration) {
        CLog.i(TAG, "setStandbyMinutes duration=" + duration);
        DeviceEventTuple ev = null;
        // Zero and negative durations both take the clearing branch.
        if (duration > 0) {
            // The long multiplier keeps the arithmetic in long, so large minute counts cannot
            // overflow int. For example, 30 minutes gives 1,800,000 ms.
            long dura = duration * 60000L;
            long end = Clock.now() + dura;
            env.getSp().edit()
                    .putLong(PREF_STANDBY_END_TIME, end)
                    .apply();
            notifier.show(ServiceNotificationType.STANDBY_MODE, duration);
            setAlarm(end);

            // if there is an active trip, send a stop tuple
            if (CmtService.isInDrive()) {
                DriveDetectorType activeDriveDetector = env.getConfiguration().getActiveDriveDetector();
                if (activeDriveDetector == DriveDetectorType.PHONE_ONLY) {
                    StartStopTuple startStopTuple = StartStopTuple.getStop(DriveStartStopMethod.STANDBY);
                    Intent startStopIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
                    startStopIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
                    env.getLocalBroadcastManager().sendBroadcast(startStopIntent);
                } else {
                    CLog.w(TAG, "setStandbyMinutes not ending trip because " + activeDriveDetector + " drive detector");
                }
            }
            ev = createEventTuple(DeviceEvent.STANDBY_ON, STANDBY_METHOD_MANUAL, end);
        } else {
            // STANDBY_OFF is recorded only if an end time was stored, so repeated clears record
            // one event. The notification and alarm are cancelled either way.
            if (env.getSp().contains(PREF_STANDBY_END_TIME)) {
                env.getSp().edit()
                        .remove(PREF_STANDBY_END_TIME)
                        .apply();
                ev = createEventTuple(DeviceEvent.STANDBY_OFF, STANDBY_METHOD_MANUAL, null);
            }
            notifier.remove(ServiceNotificationType.STANDBY_MODE);
            setAlarm(0);
        }
        if (ev != null) {
            env.getEventsManager().record(ev);
        }

        // This runs after every change, whether standby was entered, cleared, or already off.
        BgTripReceiver.bootstrap(TAG, env.getContext());

        LocalBroadcastManager bm = env.getLocalBroadcastManager();
        bm.sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    /**
     * Create the device event tuple representing Standby mode.
     *
     * @param ev the type of device event (ie: Standby On/Off)
     * @param method the method by which we entered or exited Standby mode.
     * @param end_ts the ending time of Standby mode.
     * @return a device event tuple representing Standby mode.
     */
    public DeviceEventTuple createEventTuple(DeviceEvent ev, String method, Long end_ts) {
        // The payload always has "method". It has "end_ts" only for STANDBY_ON, as in
        // {method=manual, end_ts=<end millis>}.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("method", method);
        if (end_ts != null) {
            payload.put("end_ts", end_ts);
        }
        return new DeviceEventTuple(ev, payload);
    }

    /**
     * Clear the Standby mode alarm.
     */
    public void clearAlarm() {
        setAlarm(0);
    }
}
