package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.tuple.UITuple;

/**
 * Follows the screen while the service runs and, during a trip, writes each screen change with
 * the trip data (the phone-use part of the score).
 */
public class ScreenStateTracker {

    private static final String TAG = "ScreenStateTracker";

    private static ScreenStateTracker instance;

    private final ScreenState screenState;
    private boolean recording;
    private Boolean lastScreenOn;

    private ScreenStateTracker(Context context) {
        this.screenState = new ScreenState(context);
    }

    public static synchronized ScreenStateTracker get(Context context) {
        if (instance == null) {
            instance = new ScreenStateTracker(context);
        }
        return instance;
    }

    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
        lastScreenOn = null;
    }

    /**
     * A screen on/off broadcast arrived.
     */
    public void update() {
        ping();
    }

    /**
     * Reads the screen and, while recording, writes a change.
     */
    public synchronized void ping() {
        boolean on = screenState.isScreenOn();
        if (lastScreenOn != null && lastScreenOn == on) {
            return;
        }
        lastScreenOn = on;
        if (recording) {
            CLog.i(TAG, "screen " + (on ? "on" : "off"));
            TupleWriter.pushUi(new UITuple(on ? UITuple.UIEvent.SCREEN_ON : UITuple.UIEvent.SCREEN_OFF));
        }
    }
}
