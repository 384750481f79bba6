package com.talvario.sdk.types;

/**
 * A screen named in the app analytics events (AppAnalyticsManager.logScreenDidAppear and the
 * other log calls carry it in each event).
 */
public class AppAnalyticsScreen {
    public final String name;

    public AppAnalyticsScreen(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
