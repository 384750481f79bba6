package com.talvario.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app running while BtScanBootstraper wants tag or SVR scans; each start asks the
 * bootstrapper to evaluate its scans again.
 */
public class BtScan4Service extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BtScanBootstraper.get(getApplicationContext()).ping();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
