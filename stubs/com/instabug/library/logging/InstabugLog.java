// Stands in for Instabug's InstabugLog (com.instabug.library:instabug-core): the bug-reporting
// service is hosted, so the lines the app attaches to reports go to the device log instead.
package com.instabug.library.logging;

import com.talvario.sdk.CLog;

public class InstabugLog {
    private static final String TAG = "InstabugLog";

    public static void d(String message) {
        CLog.d(TAG, message);
    }
}
