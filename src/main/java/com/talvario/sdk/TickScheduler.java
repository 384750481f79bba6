package com.talvario.sdk;

import android.content.Context;

/**
 * Counts service heartbeats (one a minute during a trip) and, every intervalMinutes of them,
 * writes the battery reading with the trip data.
 */
public class TickScheduler {

    private final Context context;
    private final int intervalMinutes;
    private final EventsManager eventsManager;
    private boolean started;
    private int ticks;

    public TickScheduler(Context context, int intervalMinutes, EventsManager eventsManager) {
        this.context = context.getApplicationContext();
        this.intervalMinutes = intervalMinutes;
        this.eventsManager = eventsManager;
    }

    public synchronized void start() {
        started = true;
        ticks = 0;
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void tick() {
        if (!started) {
            return;
        }
        ticks++;
        if (ticks % intervalMinutes == 0) {
            TupleWriter.write(BatteryMonitor.get(context).getBatteryTuple());
        }
    }
}
