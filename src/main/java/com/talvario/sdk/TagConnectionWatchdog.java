/*
 * Aborts a stuck BLE tag connection. scheduleTimeout posts this runnable on the main looper, and a
 * new timeout is accepted only when it ends at or after the current deadline. When it runs, run
 * logs and calls abort on the connection manager. cancel removes the pending run and resets the
 * deadline, so the next schedule is always accepted.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

public class TagConnectionWatchdog implements Runnable {

    private final TagConnectionManager connection;
    /**
     * Absolute Clock time of the pending timeout, with 0 meaning none. run does not reset it, so
     * after a firing an earlier-ending schedule is still ignored until cancel.
     */
    private long deadline = 0;
    private final Handler handler;
    private long timeoutMillis = 20000;
    private String beaconMac;

    public TagConnectionWatchdog(TagConnectionManager manager) {
        this.connection = manager;
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void scheduleTimeout(long delay, String beaconMac) {
        long deadline = Clock.now() + delay;
        // With the deadline at 30000 and the time now 5000, a delay of 20000 ends at 25000 and is
        // ignored. A delay of 30000 ends at 35000 and replaces it.
        if (deadline < this.deadline) { // do nothing
            return;
        }

        cancel();
        timeoutMillis = delay;
        this.beaconMac = beaconMac;
        this.deadline = deadline;
        handler.postDelayed(this, delay);
    }

    @Override
    public void run() {
        CLog.i("TagConnectionWatchdog", "BTLE Connection timed out during " + beaconMac + " after " + timeoutMillis + " ms. "
                + "Aborting connection to " + connection.getTagMacAddress()
                + ". Was " + connection.getConnectionState());
        connection.abort();
    }

    public synchronized void startDefaultTimeout(String mac) {
        scheduleTimeout(20000, mac);
    }

    public synchronized void cancel() {
        handler.removeCallbacks(this);
        deadline = 0;
    }
}
