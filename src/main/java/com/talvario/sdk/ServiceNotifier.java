/*
 * Sends the SDK's warning notifications as explicit broadcasts to the app's own receiver that
 * extends ServiceNotificationReceiver, and that receiver builds the notifications. show and remove
 * both go through send, which finds the receiver once and caches it. With no such receiver
 * declared, every request is logged and dropped.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talvario.sdk.types.ServiceNotificationType;

/**
 * Shows and removes the SDK's warning notifications through the app's ServiceNotificationReceiver
 * (the receiver in the app's manifest that extends it), which builds them.
 */
public class ServiceNotifier {

    private static final String TAG = "ServiceNotifier";

    private static ServiceNotifier instance;

    private final Context context;
    /**
     * Cached result of findReceiver; it stays null until a matching receiver is found.
     */
    private ComponentName receiver;

    private ServiceNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ServiceNotifier get(Context context) {
        if (instance == null) {
            instance = new ServiceNotifier(context);
        }
        return instance;
    }

    /**
     * intExtra is handed to the receiver (e.g. the standby minutes); a negative value is left out.
     */
    public void show(ServiceNotificationType type, int intExtra) {
        send(type, intExtra, true);
    }

    public void remove(ServiceNotificationType type) {
        // -1 keeps the int extra out of a removal intent.
        send(type, -1, false);
    }

    private void send(ServiceNotificationType type, int intExtra, boolean display) {
        ComponentName cn = findReceiver();
        if (cn == null) {
            CLog.w(TAG, "no ServiceNotificationReceiver declared, dropping " + type);
            return;
        }
        // An explicit component lets the broadcast reach the manifest receiver directly; it
        // carries no action.
        Intent intent = new Intent().setComponent(cn);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (android.os.Parcelable) type);
        intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", display);
        if (intExtra >= 0) {
            intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", intExtra);
        }
        CLog.i(TAG, (display ? "show " : "remove ") + type);
        context.sendBroadcast(intent);
    }

    /**
     * The first receiver of this package whose class extends ServiceNotificationReceiver.
     */
    private synchronized ComponentName findReceiver() {
        // Only a found receiver is cached. While none exists, each send repeats the package scan.
        if (receiver != null) {
            return receiver;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers != null) {
                for (ActivityInfo r : info.receivers) {
                    try {
                        // Each receiver class named in the manifest is loaded by name. A class
                        // that can't be loaded is skipped, and the first that extends
                        // ServiceNotificationReceiver wins.
                        if (ServiceNotificationReceiver.class.isAssignableFrom(Class.forName(r.name))) {
                            receiver = new ComponentName(context, r.name);
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        // not one of ours
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e(TAG, "own package not found", e);
        }
        return receiver;
    }
}
