package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.Sp;

import java.util.List;

/**
 * Service-wide checks and housekeeping shared by the service, the detector and the tag code.
 */
public class ServiceUtils {

    private static final String TAG = "ServiceUtils";

    /**
     * Every reason an automatic or tag trip start would be refused now, in a fixed order; empty
     * when a start may go ahead.
     */
    public static List<NonStartReasons> getNonStartReasons(Context context) {
        return NonStartManager.get(new DefaultCoreEnv(context)).getNonStartReasons();
    }

    /**
     * After a fresh install the next backstop check starts the recording service once.
     */
    public static void onFirstInstall(String tag, Context context) {
        CLog.i(TAG, "onFirstInstall from " + tag);
        Sp.getPersisted(context).edit().putBoolean(ServiceManager.APP_UPGRADED_FLAG_KEY, true).apply();
    }

    /**
     * Launches the recording service when a signed-in user's service is not running and it is
     * meant to run in the foreground.
     */
    public static void restartServiceIfNeeded(String tag, Context context) {
        if (CmtService.isRunning() || !UserManager.get(context).isAuthenticated()) {
            return;
        }
        if (AppConfiguration.getConfiguration(context).doesServiceRunInBackground()) {
            return;
        }
        CLog.i(TAG, "restartServiceIfNeeded from " + tag);
        ServiceManager.getInstance(context).launch(null);
    }

    /**
     * The service is going away: the warnings it kept up to date are taken down.
     */
    public static void unregister(String tag, Context context) {
        CLog.i(TAG, "unregister from " + tag);
        ServiceNotifier notifier = ServiceNotifier.get(context);
        notifier.remove(ServiceNotificationType.GPS);
        notifier.remove(ServiceNotificationType.GPS_PERMISSION);
        notifier.remove(ServiceNotificationType.NETLOC);
        notifier.remove(ServiceNotificationType.NETLOC_PERMISSION);
        notifier.remove(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
    }
}
