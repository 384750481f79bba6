package com.talvario.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceRunningState;

/**
 * The trip recording service as the SDK sees it: the process-wide recording state (running, in a
 * drive and how the drive started) and the foreground notification its listener builds. The app's
 * service extends it, supplies the listener and hosts the CmtServiceController that does the work.
 */
public abstract class CmtService extends Service {

    private static final String TAG = "CmtService";

    private static volatile boolean running;
    private static volatile boolean inDrive;
    private static volatile DriveStartStopMethod startMethod;
    private static volatile String listenerNotificationChannelId;

    private CmtServiceListener listener;

    /**
     * The listener that turns service states into the app's notification.
     */
    protected abstract CmtServiceListener createServiceListener();

    public static boolean isRunning() {
        return running;
    }

    public static boolean isInDrive() {
        return inDrive;
    }

    /**
     * How the current (or last) drive was started; null before the first one.
     */
    public static DriveStartStopMethod getStartMethod() {
        return startMethod;
    }

    public static void startDrive(DriveStartStopMethod method) {
        startMethod = method;
        inDrive = true;
    }

    public static void stopDrive() {
        inDrive = false;
    }

    /**
     * The notification channel of the running service's listener, or null before it ran.
     */
    public static String getListenerNotificationChannelId() {
        return listenerNotificationChannelId;
    }

    protected CmtServiceListener getServiceListener() {
        return listener;
    }

    /**
     * Creates the listener and, unless the service runs in the background, goes to the
     * foreground with the listener's notification. Posts RUNNING on the bus.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        listener = createServiceListener();
        listenerNotificationChannelId = listener.getNotificationChannelId(this);
        if (!AppConfiguration.getConfiguration(this).doesServiceRunInBackground()) {
            startForeground(listener.getNotificationId(), listener.getCurrentNotification());
        }
        CLog.i(TAG, "onCreate");
        BusProvider.getInstance().post(ServiceRunningState.RUNNING);
    }

    @Override
    public void onDestroy() {
        CLog.i(TAG, "onDestroy");
        running = false;
        stopForeground(true);
        BusProvider.getInstance().post(ServiceRunningState.NOT_RUNNING);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
