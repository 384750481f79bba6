// Stands in for Firebase Crashlytics (no 2020 version is served): crash reporting is a hosted
// service, so this keeps the custom keys in memory for the reports it would attach them to.
package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;
    private final Map<String, String> mCustomKeys = new LinkedHashMap<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void setCustomKey(String key, long value) {
        mCustomKeys.put(key, Long.toString(value));
    }
}
