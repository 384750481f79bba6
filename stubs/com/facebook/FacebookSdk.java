// Stands in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-core). The served SDK
// needs a Facebook app id and fetches its settings from graph.facebook.com when it starts, which no
// run here may call; this one only remembers that the app started it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
