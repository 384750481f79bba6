package com.talvario.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.talvario.sdk.types.ServiceState;

/**
 * The app's side of the recording service: the foreground notification for each service state
 * and its channel. The service controller tells it of state changes on the main thread; the last
 * state is kept and shown.
 */
public abstract class CmtServiceListener {
    protected final CmtService cmtService;
    private ServiceState serviceState;

    public CmtServiceListener(CmtService cmtService) {
        this.cmtService = cmtService;
    }

    public abstract Notification getNotification(ServiceState state);

    public abstract Notification getFleetNotification(ServiceState state);

    public abstract int getNotificationId();

    public abstract String getNotificationChannelId(Context context);

    public abstract CharSequence getNotificationChannelName(Context context);

    public abstract String getNotificationChannelDescription(Context context);

    public ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Keeps the state and shows its notification (the fleet one for fleet users) in place of the
     * previous one.
     */
    public void onStateChanged(ServiceState state) {
        this.serviceState = state;
        Notification notification = getCurrentNotification();
        if (notification != null) {
            NotificationManager nm = (NotificationManager) cmtService.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(getNotificationId(), notification);
        }
    }

    /**
     * The notification for the kept state; a service that has no state yet shows the idle one.
     */
    Notification getCurrentNotification() {
        ServiceState state = serviceState != null ? serviceState : ServiceState.ACTIVE_IDLE;
        if (AppConfiguration.getConfiguration(cmtService).isFleetUser()) {
            return getFleetNotification(state);
        }
        return getNotification(state);
    }
}
