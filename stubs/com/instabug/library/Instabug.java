// Stands in for Instabug's Instabug entry point (com.instabug.library:instabug): the bug-reporting
// service is hosted, so opening its prompt only records the request in the device log.
package com.instabug.library;

import com.talvario.sdk.CLog;

public class Instabug {
    private static final String TAG = "Instabug";

    public static void show() {
        CLog.i(TAG, "show: bug reporting is not available in this build");
    }
}
