package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the location updates and the timeout alarm of an SVR alert (the pending intents
 * SvrTagHandler builds) and lets SvrTagHandler finish the alert.
 */
public class SvrReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }
        SvrTagHandler.getInstance(context).endSvr(intent);
    }
}
