// Stands in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core): the app
// activation event, which the served SDK sends to Facebook; here it is only logged.
package com.facebook.appevents;

import android.app.Application;

import com.talvario.sdk.CLog;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        CLog.v("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
