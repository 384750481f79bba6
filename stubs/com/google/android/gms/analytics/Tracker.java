// Stand-in for Google Analytics (play-services-analytics; its -impl is not served): adds the
// tracking ID and screen name to each hit and hands it to GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** Sent as "&cd" with every later hit. */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** params is a map from HitBuilders build(). */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("&tid", trackingId);
        synchronized (this) {
            if (screenName != null) {
                hit.put("&cd", screenName);
            }
        }
        hit.putAll(params);
        analytics.record(hit);
    }
}
