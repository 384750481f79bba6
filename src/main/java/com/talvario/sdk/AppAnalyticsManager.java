/*
 * Builds app analytics events that carry the current session id and a timestamp, serializes each
 * to JSON with Gson and appends it to the "app_events" list through DataPusher. Entering the
 * foreground starts a session with a new random id and flushes the tuple writer; leaving logs the
 * end event and then clears the id, so events outside a session carry a null id. The public log
 * methods only choose the action string and which arguments fill the value fields.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.AppAnalyticsEvent;
import com.talvario.sdk.types.AppAnalyticsException;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.reflect.TypeToken;

import java.util.Random;

public class AppAnalyticsManager {

    public static final String TAG = "AppAnalyticsManager";
    // keep track of the session to be sent with all events
    private Integer sessionId = null;
    public Context mContext;

    public AppAnalyticsManager(Context context) {
        mContext = context;
    }

    public void logAppDidEnterForeground()
    {
        // generate a randomized session id
        synchronized (this) {
            // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so the id is never negative.
            sessionId = new Random().nextInt(Integer.MAX_VALUE);
        }

        // Logged after the new id is generated, so the start event carries it.
        logEvent(null, "cmt_start_session", null, null);

        // also flush the tuple writer
        TupleWriter.flush(mContext);
    }

    public void logAppDidExitForeground()
    {
        // Logged before the id is cleared, so the end event carries the same session id as its
        // start.
        logEvent(null, "cmt_end_session", null, null);
        synchronized (this) {
            sessionId = null;
        }
    }

    public void logScreenDidAppear(AppAnalyticsScreen screen)
    {
        logEvent(screen, "cmt_screen_appear", null, null);
    }

    public void logScreenDidDisappear(AppAnalyticsScreen screen)
    {
        logEvent(screen, "cmt_screen_disappear", null, null);
    }

    public void logTap(AppAnalyticsScreen screen, String elementName, Integer elementIdx)
    {
        logEvent(screen, "cmt_tap", elementName, elementIdx);
    }

    public void logResult(AppAnalyticsScreen screen, String resultS, Integer resultInt)
    {
        logEvent(screen, "cmt_result", resultS, resultInt);
    }

    public void logCustomEvent(AppAnalyticsScreen screen, String action, String value, Integer valueInt)
    {
        // The caller's action string is used unchanged, so custom events can share the "cmt_"
        // prefix used by the built-in events.
        logEvent(screen, action, value, valueInt);
    }

    public void logStartDrive(String tripId)
    {
        logEvent(null, "cmt_start_drive", tripId, null);
    }

    public void logStopDrive(String tripId)
    {
        logEvent(null, "cmt_stop_drive", tripId, null);
    }



    private void logEvent(AppAnalyticsScreen screen,
                          String action,
                          String value,
                          Integer valueInt) {
        // Only AppAnalyticsException is caught; it is logged and the event is dropped, so the
        // caller continues.
        try {
            long ts = System.currentTimeMillis();
            AppAnalyticsEvent event = new AppAnalyticsEvent(screen, action, value, valueInt, sessionId, ts);

            // push the event to DataPusher
            DataPusher hdp = DataPusher.get(mContext);
            // The TypeToken fixes the serialized type to AppAnalyticsEvent.
            String eventString = GsonHelper.getGson().toJson(event, new TypeToken<AppAnalyticsEvent>() {}.getType());
            hdp.pushJSONListEntry("app_events", eventString);
        } catch (AppAnalyticsException e) {
            CLog.i(TAG, "Unable to log user analytics event " + e.getMessage());
        }
    }
}
