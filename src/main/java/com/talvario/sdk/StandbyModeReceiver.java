/*
 * Handles two broadcasts for Standby mode: the alarm scheduled by StandbyModeManager ends Standby,
 * and a logout clears that pending alarm.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for handling Standby Mode related actions.
 */
public class StandbyModeReceiver extends BroadcastReceiver {

    static final String ACTION_USER_AUTH_CHANGE = "com.talvario.action.ACTION_USER_AUTH_CHANGE";

    /**
     * Action placed on the PendingIntent that StandbyModeManager.setAlarm schedules for the
     * Standby end time.
     */
    static final String ACTION_STANDBY_MODE_ENDED = "com.talvario.action.ACTION_STANDBY_MODE_ENDED";

    private static final String TAG = "StandbyModeReceiver";

    public StandbyModeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Sdk.init(context, TAG, intent);

        String action = intent.getAction();
        // A broadcast with no action is logged and ignored.
        if (action == null) {
            CLog.w(TAG, "Received null action");
            return;
        }

        switch (action) {
            case ACTION_STANDBY_MODE_ENDED:
                CLog.i(TAG, "Standby mode ended");
                // exitStandby removes the stored end time, records STANDBY_OFF with method
                // automatic, removes the notification and notifies listeners.
                StandbyModeManager.get(context).exitStandby();
                break;
            case ACTION_USER_AUTH_CHANGE:
                long shortUserId = intent.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1);
                // The id defaults to -1 when the extra is missing, so a missing extra or any id of
                // zero or below counts as logged out; a login does nothing here.
                boolean authorized = shortUserId > 0;
                // on log out, clear any pending standby alarm
                if (!authorized) {
                    StandbyModeManager.get(context).clearAlarm();
                }
                break;
            default:
                CLog.w(TAG, "Received unexpected action=" + action);
                break;
        }
    }
}
