/*
 * Turns broadcast intents into shown or removed status-bar warnings. onReceive must run first: it
 * sets the context, configuration and notification manager fields that display, cancel and
 * getPendingIntent read, then reads the type, an optional int extra and a display flag from the
 * extras. display filters the request, asks the subclass's getDescription for text, channel, icon
 * and id, skips a warning already on screen, and attaches a tap target from getPendingIntent.
 * cancel removes the warning by the fixed id mapped from its type. Subclasses supply the wording
 * through getDescription and the main screen through getStartMainActivityIntent.
 */
package com.talvario.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.PermissionUtils;

import java.util.List;

public abstract class ServiceNotificationReceiver extends BroadcastReceiver {

    /**
     * Public channel name; display itself posts to whatever channel each NotificationDesc names.
     */
    public static final String CMT_WARNING_CHANNEL = "CMT_WARNING_CHANNEL";
    public static final String TAG = "ServiceNotificationReceiver";

    /**
     * Fixed ids, one per warning kind, so cancel and the duplicate check in display look up the
     * same id for a type. They are instance fields, not static, so they are read through a
     * receiver instance.
     */
    public final int GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID = 19030;
    public final int GPS_ENABLED_NOTIFICATION_ID = 19031;
    public final int GOOGLE_PLAY_ENABLED_NOTIFICATION_ID = 19032;
    public final int INACTIVE_BTLE_TAG_FOUND_ID = 19033;
    public final int BTLE_TAG_IMPACT_ALERT_ID = 19034;
    public final int BTLE_DISABLED_NOTIFICATION_ID = 19035;
    public final int GPS_ERROR_NOTIFICATION_ID = 19036;
    public final int PANIC_BUTTON_NOTIFICATION_ID = 19037;
    public final int GPS_PERMISSION_NOTIFICATION_ID = 19038;
    public final int SVR_NOTIFICATION_ID = 19039;
    public final int STANDBY_MODE_NOTIFICATION_ID = 19040;
    public final int ACCEL_ERROR_NOTIFICATION_ID = 19043;
    public final int GYRO_ERROR_NOTIFICATION_ID = 19044;
    public final int POWER_SAVE_MODE_ID = 19045;
    public final int LOW_BATTERY_MODE_ID= 19046;
    public final int BACKGROUND_RESTRICTED_ID = 19057;
    public final int ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID = 19058;

    /**
     * These three are filled in onReceive, and display and cancel dereference them, so neither may
     * be called before a broadcast has arrived.
     */
    public NotificationManagerCompat notificationManager;
    public Context context;
    public Configuration configuration;

    /**
     * A non-static inner class, so subclasses create it through a receiver instance. Everything
     * but priority and actions is fixed at construction; priority starts at PRIORITY_DEFAULT, and
     * actions stays null unless set, in which case no action buttons are added.
     */
    public class NotificationDesc {
        public final String title;
        public final String content;
        public final String channel;
        public final int icon;
        public final boolean isAutoCancel;
        public final int id;
        public int priority = NotificationCompat.PRIORITY_DEFAULT;
        public List<NotificationCompat.Action> actions;

        public NotificationDesc(String title, String content, String channel, int icon, boolean isAutoCancel, int id) {
            this.title = title;
            this.content = content;
            this.channel = channel;
            this.icon = icon;
            this.isAutoCancel = isAutoCancel;
            this.id = id;

        }
    }

    /**
     * Types without a case here yield 0, which cancel reads as nothing to remove. Example:
     * STANDBY_MODE maps to 19040, SUSPENDED_LOW_BATTERY to 19046.
     */
    private int getNotificationId(ServiceNotificationType type) {
        int notificationId = 0;
        switch (type) {
            case GOOGLE_PLAY_SERVICE:
                notificationId = GOOGLE_PLAY_ENABLED_NOTIFICATION_ID;
                break;
            case GPS_PERMISSION:
                notificationId = GPS_PERMISSION_NOTIFICATION_ID;
                break;
            case NETLOC:
                notificationId = GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID;
                break;
            case PANIC_BUTTON:
                notificationId = PANIC_BUTTON_NOTIFICATION_ID;
                break;
            case GPS:
                notificationId = GPS_ENABLED_NOTIFICATION_ID;
                break;
            case BTLE_TAG_IMPACT_ALERT:
                notificationId = BTLE_TAG_IMPACT_ALERT_ID;
                break;
            case BTLE_DISABLED:
                notificationId = BTLE_DISABLED_NOTIFICATION_ID;
                break;
            case STANDBY_MODE:
                notificationId = STANDBY_MODE_NOTIFICATION_ID;
                break;
            case SUSPENDED_POWER_SAVE:
                notificationId = POWER_SAVE_MODE_ID;
                break;
            case SUSPENDED_LOW_BATTERY:
                notificationId = LOW_BATTERY_MODE_ID;
                break;
            case BACKGROUND_RESTRICTED:
                notificationId = BACKGROUND_RESTRICTED_ID;
                break;
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING:
                notificationId = ACTIVITY_RECOGNITION_PERMISSION_NOTIFICATION_ID;
                break;
        }
        return notificationId;
    }

    public void cancel(ServiceNotificationType type) {
        int notificationId = getNotificationId(type);
        CLog.v(TAG, "cancelling "+type+" id="+notificationId);
        // All mapped ids are positive, so 0 marks a type with no fixed id.
        if (notificationId>0) {
            //removes (non-tagged) notifications with the same ID (i.e. only one at a time)
            notificationManager.cancel(notificationId);
        }
    }

    public void display(ServiceNotificationType type, Integer intExtra) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // only display if use of GPS is still permitted by the user
        if (type==ServiceNotificationType.NETLOC && !PermissionUtils.canGpsBeUsed(context)) {
            // return silently
            return;
        }

        // do not display the suspended notifications while the service is running
        if ((type==ServiceNotificationType.SUSPENDED_POWER_SAVE
                || type==ServiceNotificationType.SUSPENDED_LOW_BATTERY)
                && CmtService.isRunning()) {
            CLog.i(TAG, "Not displaying "+type+" because service is running");
            return;
        }

        // The subclass returns null to suppress a type or a particular intExtra code, and then
        // nothing is posted.
        NotificationDesc desc = getDescription(type, intExtra);
        if (desc==null) {
            CLog.i(TAG, "dropping display type="+type+" code="+intExtra);
            return;
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) { //Only on Android API 23 (Marshmallow) and above
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null && activeNotifications.length > 0) {
                final String packageName = context.getPackageName();
                // The match uses the type's fixed id from getNotificationId, while notify below
                // posts under desc.id, so a shown warning is only found when the two ids agree.
                final int id = getNotificationId(type);
                // enumerate active notifications owned by this app, compare notification IDs
                for (final StatusBarNotification sbn : activeNotifications) {
                    if (packageName.equals(sbn.getPackageName()) && (sbn.getId() == id)) {
                        //do not create a notification if the same one is already displayed
                        CLog.i(TAG, "Already displaying notification " + type);
                        return;
                    }
                }
            }
        }

        // This can be null, for example for GPS_PERMISSION once full location permission is held;
        // the notification then opens nothing when tapped.
        PendingIntent pendingIntent = getPendingIntent(type);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, desc.channel)
                .setSmallIcon(desc.icon)
                .setContentTitle(desc.title)
                .setContentText(desc.content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(desc.content))
                .setAutoCancel(desc.isAutoCancel)
                .setPriority(desc.priority);

        if (pendingIntent != null) {
            mBuilder.setContentIntent(pendingIntent);
        }

        if (desc.actions != null) {
            for (NotificationCompat.Action action : desc.actions) {
                mBuilder.addAction(action);
            }
        }

        CLog.v(TAG, "display type="+type+" id="+desc.id);
        // Posting under an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(desc.id, mBuilder.build());
    }

    /**
     * Returns the text, channel, icon and id for a type, or null to drop it. intExtra is null when
     * the broadcast carried no int extra.
     */
    public abstract NotificationDesc getDescription(ServiceNotificationType type, Integer intExtra);

    public Configuration getConfiguration() {
        return configuration;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Picks the screen a tap opens: the main activity for PANIC_BUTTON, STANDBY_MODE and unlisted
     * types, location settings for GPS and NETLOC, app details for the permission types, battery
     * settings for the suspended types, and a store page for GOOGLE_PLAY_SERVICE. Returns null
     * when no target applies.
     */
    public PendingIntent getPendingIntent(ServiceNotificationType type) {

        Intent intentToExecute;

        switch (type) {
            case PANIC_BUTTON: {
                intentToExecute = getStartMainActivityIntent();
                break;
            }
            case GPS_PERMISSION: {
                // App settings are linked only while permission is still incomplete; once it is
                // full, the warning gets no tap target.
                if (!PermissionUtils.hasFullGpsPermissions(getContext())) {
                    SleepySamsungHelper sleepySamsungHelper = SleepySamsungHelper.get(context);
                    intentToExecute = sleepySamsungHelper.getAppSettingsIntent();
                } else {
                    intentToExecute = null;
                }
                break;
            }
            case GPS:
            case NETLOC: {
                intentToExecute = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                break;
            }
            case GOOGLE_PLAY_SERVICE: {
                intentToExecute = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                break;
            }
            case BTLE_DISABLED: {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intentToExecute = new Intent(enableBtIntent);
                break;
            }
            case STANDBY_MODE: {
                intentToExecute = getStartMainActivityIntent();
                break;
            }
            case SUSPENDED_POWER_SAVE: {
                SleepySamsungHelper helper = SleepySamsungHelper.get(context);
                intentToExecute = helper.getBatterySettingsIntent();
                break;
            }
            case SUSPENDED_LOW_BATTERY: {
                SleepySamsungHelper helper = SleepySamsungHelper.get(context);
                intentToExecute = helper.getBatterySettingsIntent();
                break;
            }
            case ACTIVITY_RECOGNITION_PERMISSION_MISSING: {
                SleepySamsungHelper helper = SleepySamsungHelper.get(context);
                intentToExecute = helper.getAppSettingsIntent();
                break;
            }
            case BACKGROUND_RESTRICTED: {
                // The ignore-battery-optimization settings action exists only from API 23, so
                // older devices log an error and get no tap target.
                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    intentToExecute = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    CLog.e(TAG, "Received BACKGROUND_RESTRICTED when Build version is " + Build.VERSION.SDK_INT);
                    intentToExecute = null;
                }

                break;
            }
            default: {
                intentToExecute = getStartMainActivityIntent();
            }
        }

        if (intentToExecute != null) {
            CLog.v(TAG, "set pending intent");
            // Every type shares request code 0. PendingIntents whose intents differ in action,
            // data or component stay separate, and for an equal intent FLAG_UPDATE_CURRENT writes
            // the new extras into the existing one.
            return PendingIntent.getActivity(context, 0, intentToExecute, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent serviceIntent) {
        // The fields are filled on every broadcast. The application context is kept so that
        // nothing holds on to the caller's short-lived context.
        Sdk.init(context, TAG, serviceIntent);
        this.context = context.getApplicationContext();
        this.configuration = AppConfiguration.getConfiguration(this.context);
        this.notificationManager = NotificationManagerCompat.from(this.context);
        Bundle extras = serviceIntent.getExtras();
        CLog.v(TAG, "onReceive");
        ServiceNotificationType type = (ServiceNotificationType) extras.getParcelable("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE");
        Integer intExtra = null;
        // getInt returns 0 for a missing key, so containsKey is what tells an absent value from 0;
        // an absent value stays null.
        if (extras.containsKey("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA")) {
            intExtra = extras.getInt("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA");
        }
        // A missing display flag reads as false, so the type is cancelled.
        boolean display = extras.getBoolean("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY");
        if (display) {
            display(type, intExtra);
        }
        else {
            cancel(type);
        }
        CLog.v(TAG, "onReceive display="+display+" type="+type);
    }

    /**
     * Intent for the app's main screen, used as the tap target for PANIC_BUTTON, STANDBY_MODE and
     * unlisted types.
     */
    public abstract Intent getStartMainActivityIntent();

}
