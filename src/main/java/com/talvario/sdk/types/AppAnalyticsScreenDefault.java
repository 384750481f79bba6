package com.talvario.sdk.types;

/**
 * The SDK's own screens for analytics events, used by the base app's fragments that have no screen
 * of their own in AppAnalyticsScreenCustom.
 */
public class AppAnalyticsScreenDefault {
    public static final AppAnalyticsScreen HELP = new AppAnalyticsScreen("help");
    public static final AppAnalyticsScreen REWARDS = new AppAnalyticsScreen("rewards");
    public static final AppAnalyticsScreen TERMS = new AppAnalyticsScreen("terms");
    public static final AppAnalyticsScreen TRIPLIST = new AppAnalyticsScreen("trip_list");
}
