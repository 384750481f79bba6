package com.talvario.sdk.types;

/**
 * One app analytics event as written with the trip data ("app_events"): the screen, the action,
 * an optional value, the session it belongs to and when it happened (epoch ms).
 */
public class AppAnalyticsEvent {
    public final AppAnalyticsScreen screen;
    public final String action;
    public final String value;
    public final Integer valueInt;
    public final Integer sessionId;
    public final long ts;

    public AppAnalyticsEvent(AppAnalyticsScreen screen, String action, String value, Integer valueInt,
                             Integer sessionId, long ts) throws AppAnalyticsException {
        if (action == null || action.isEmpty()) {
            throw new AppAnalyticsException("event without an action");
        }
        this.screen = screen;
        this.action = action;
        this.value = value;
        this.valueInt = valueInt;
        this.sessionId = sessionId;
        this.ts = ts;
    }
}
