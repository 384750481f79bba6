package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.util.Sp;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one sync at a time: the trip (tick) upload, then the event upload while events are
 * pending. Callbacks added during a sync are told when it ends, then dropped.
 */
public class Syncher {

    private static final String TAG = "Syncher";
    private static final String PREF_EVENTS_PENDING = "SYNCHER_EVENTS_PENDING";

    private static Syncher instance;

    private final Context context;
    private final List<SyncCallback> callbacks = new ArrayList<>();
    private boolean syncing = false;

    private Syncher(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Syncher get(Context context) {
        if (instance == null) {
            instance = new Syncher(context);
        }
        return instance;
    }

    /**
     * Set when an event message is stored, cleared by EventUploader once its upload dir is empty.
     */
    public void setEventsPending(boolean pending) {
        Sp.get(context).edit().putBoolean(PREF_EVENTS_PENDING, pending).apply();
    }

    public boolean isEventsPending() {
        return Sp.get(context).getBoolean(PREF_EVENTS_PENDING, false);
    }

    /**
     * The callback is told at the end of the running sync, or of the next one if none runs.
     */
    public synchronized void addCallback(SyncCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Starts a sync now, or joins the one already running.
     */
    public void sync(SyncCallback callback) {
        synchronized (this) {
            callbacks.add(callback);
            if (syncing) {
                CLog.i(TAG, "sync already running, callback joined");
                return;
            }
            syncing = true;
        }
        TickUploader.get(context).sync(new TickUploadCallback() {
            @Override
            public void finished(final boolean ticksNeedReschedule) {
                if (!isEventsPending()) {
                    finishAll(ticksNeedReschedule);
                    return;
                }
                EventUploader.get(new DefaultCoreEnv(context)).scheduleCallback(new EventUploadCallback() {
                    @Override
                    public void finished(boolean retry) {
                        finishAll(ticksNeedReschedule || retry);
                    }
                }, 0L);
            }
        });
    }

    /**
     * A nudge from a background trigger: the same as sync, logged as a poke.
     */
    public void poke(SyncCallback callback) {
        CLog.i(TAG, "poke");
        sync(callback);
    }

    private void finishAll(boolean needsReschedule) {
        List<SyncCallback> toTell;
        synchronized (this) {
            toTell = new ArrayList<>(callbacks);
            callbacks.clear();
            syncing = false;
        }
        CLog.i(TAG, "sync finished needsReschedule=" + needsReschedule + " callbacks=" + toTell.size());
        for (SyncCallback cb : toTell) {
            cb.finished(needsReschedule);
        }
    }
}
