package com.talvario.sdk.tuple;

import android.net.TrafficStats;
import android.os.Process;

import com.talvario.sdk.Clock;

/**
 * Bytes the app sent and received since the previous tuple.
 */
public class NetworkActivityTuple {
    private static long lastRx = -1;
    private static long lastTx = -1;

    public final long rxBytes;
    public final long txBytes;
    public final long ts;

    private NetworkActivityTuple(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.ts = Clock.now();
    }

    /**
     * Null the first time (no earlier reading) and when the platform gives no counts.
     */
    public static synchronized NetworkActivityTuple getTuple() {
        int uid = Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx < 0 || tx < 0) {
            return null;
        }
        NetworkActivityTuple tuple = null;
        if (lastRx >= 0) {
            tuple = new NetworkActivityTuple(rx - lastRx, tx - lastTx);
        }
        lastRx = rx;
        lastTx = tx;
        return tuple;
    }
}
