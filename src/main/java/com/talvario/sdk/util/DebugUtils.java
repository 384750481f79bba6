package com.talvario.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;

/**
 * Developer feedback: logs the message, and shows it as a toast when toasts are on (by default
 * outside release mode).
 */
public class DebugUtils {

    public static void toast(final Context context, String tag, final String msg, final boolean longDuration) {
        CLog.i(tag, msg);
        if (!AppConfiguration.getConfiguration(context).canShowToasts()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
