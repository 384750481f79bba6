// Stands in for Appsee (com.appsee:appsee, not served): session recording is a hosted service, so
// this only logs what the app asks it to record.
package com.appsee;

import com.talvario.sdk.CLog;

public class Appsee {
    private static final String TAG = "Appsee";
    private static String sApiKey;

    public static synchronized void start(String apiKey) {
        sApiKey = apiKey;
        CLog.v(TAG, "start");
    }

    public static synchronized void startScreen(String screenName) {
        if (sApiKey == null) {
            return;
        }
        CLog.v(TAG, "startScreen " + screenName);
    }
}
