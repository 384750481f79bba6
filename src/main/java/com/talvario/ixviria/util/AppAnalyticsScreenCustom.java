package com.talvario.ixviria.util;

import com.talvario.sdk.types.AppAnalyticsScreen;

/**
 * The app's screens for the SDK's analytics events. NONE marks a fragment that logs no screen
 * events (DwFragment compares against it).
 */
public class AppAnalyticsScreenCustom {
    public static final AppAnalyticsScreen NONE = new AppAnalyticsScreen("none");
    public static final AppAnalyticsScreen LOGIN = new AppAnalyticsScreen("login");
    public static final AppAnalyticsScreen PIN = new AppAnalyticsScreen("pin");
    public static final AppAnalyticsScreen DASHBOARD = new AppAnalyticsScreen("dashboard");
    public static final AppAnalyticsScreen PROFILE = new AppAnalyticsScreen("profile");
    public static final AppAnalyticsScreen MORE = new AppAnalyticsScreen("more");
    public static final AppAnalyticsScreen TAWUNIYA_DRIVE = new AppAnalyticsScreen("tawuniya_drive");
}
