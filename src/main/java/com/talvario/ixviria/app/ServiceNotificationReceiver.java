/*
 * Supplies the app-specific pieces for the SDK's service notifications: the intent that opens the
 * main activity, and a NotificationDesc for each handled ServiceNotificationType. getDescription
 * builds each description from a title, a message, a shared channel string, an icon and a per-type
 * notification id. It formats the service name into most messages and uses the optional extra for
 * the Google Play and standby cases. Types without a case yield null. The icon helpers pick a
 * drawable by whether the device runs Lollipop or later.
 */
package com.talvario.ixviria.app;

import android.content.Intent;
import android.os.Build;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.ServiceNotificationType;

public class ServiceNotificationReceiver
        extends com.talvario.sdk.ServiceNotificationReceiver {

    @Override
    public Intent getStartMainActivityIntent() {
        // FLAG_ACTIVITY_SINGLE_TOP makes a main activity already on top receive the intent instead
        // of a new copy being stacked.
        Intent intent = new Intent(getContext().getPackageName() + ".action.START_MAIN_ACTIVITY");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public NotificationDesc getDescription(ServiceNotificationType type, Integer extra) {
        // Every case below formats this name into its message except Google Play services, GPS
        // failure and standby; standby uses it as the title instead.
        String appName = getContext().getString(R.string.service_name);
        int warningIconResId = getWarningIconResId();
        switch(type) {
            case GPS_PERMISSION:
                return new NotificationDesc(
                    getContext().getString(R.string.gps_permission_required),
                    String.format(getContext().getString(R.string.service_requires_gps), appName),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    GPS_PERMISSION_NOTIFICATION_ID
                );
            // Shares its message with GPS_PERMISSION but has its own title and notification id, so
            // both can be shown at once.
            case GPS:
                return new NotificationDesc(
                    getContext().getString(R.string.location_service_required),
                    String.format(getContext().getString(R.string.service_requires_gps), appName),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    GPS_ENABLED_NOTIFICATION_ID
                );
            case NETLOC:
                return new NotificationDesc(
                    getContext().getString(R.string.location_service_required),
                    String.format(getContext().getString(R.string.service_requires_netloc), appName),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    GOOGLE_LOCATION_ENABLED_NOTIFICATION_ID
                );
            case GOOGLE_PLAY_SERVICE:
                // An extra of exactly 1 selects the suspended title; null or any other value, such
                // as 3, selects the failure title. The null test comes first, so the unboxing in
                // the comparison never sees null.
                int titleStringResId = extra == null || extra != 1
                               ? R.string.google_play_services_title_failure
                               : R.string.google_play_services_title_suspended;
                String title = getContext().getString(titleStringResId);

                return new NotificationDesc(
                    title,
                    getContext().getString(R.string.google_play_services_message),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    GOOGLE_PLAY_ENABLED_NOTIFICATION_ID
                );
            case BTLE_DISABLED:
                return new NotificationDesc(
                    getContext().getString(R.string.btle_required),
                    String.format(getContext().getString(R.string.service_requires_btle),
                            appName),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    BTLE_DISABLED_NOTIFICATION_ID
                );
            case GPS_FAILURE:
                return new NotificationDesc(
                    getContext().getString(R.string.location_service_error_title),
                    getContext().getString(R.string.location_service_error_content),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    GPS_ERROR_NOTIFICATION_ID
                );
            // Power save and low battery share the suspended title and differ in message and
            // notification id.
            case SUSPENDED_POWER_SAVE:
                return new NotificationDesc(
                    getContext().getString(R.string.trip_recording_suspended),
                    String.format(getContext().getString(
                            R.string.trip_recording_suspended_power_save),
                            appName),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    POWER_SAVE_MODE_ID
                );
            case SUSPENDED_LOW_BATTERY:
                return new NotificationDesc(
                    getContext().getString(R.string.trip_recording_suspended),
                    String.format(getContext().getString(
                            R.string.trip_recording_suspended_low_battery),
                            appName),
                    "CMT_WARNING_CHANNEL",
                    warningIconResId,
                    true,
                    LOW_BATTERY_MODE_ID
                );
            case STANDBY_MODE:
                String message;
                // The extra is divided by 60 with integer division before choosing singular or
                // plural. For example, 90 gives 1 and the one-hour text, 150 gives 2 and the
                // x-hours text, and 30 gives 0, which also takes the x-hours text. Without an
                // extra, the generic standby text is used.
                if (extra != null) {
                    int hours = extra / 60;
                    int resourceId = (hours == 1) ?
                            R.string.service_notification_standby_for_1_hour :
                            R.string.service_notification_standby_for_x_hours;
                    message = String.format(getContext().getString(resourceId), "" + hours);
                } else {
                    message = getContext().getString(R.string.service_notification_standby);
                }
                // Standby is the only case that uses the service icon rather than the warning
                // icon.
                return new NotificationDesc(
                        appName,
                        message,
                        "CMT_WARNING_CHANNEL",
                        getServiceIconResId(),
                        true,
                        STANDBY_MODE_NOTIFICATION_ID
                );
            case BACKGROUND_RESTRICTED:
                // The background-restricted string takes the name twice, as its two format
                // arguments.
                String text = getContext().getString(R.string.background_restricted_warning_message,
                        appName, appName);
                return new NotificationDesc(
                        getContext().getString(R.string.trip_recording_suspended),
                        text,
                        "CMT_WARNING_CHANNEL",
                        warningIconResId,
                        true,
                        BACKGROUND_RESTRICTED_ID
                );
            // Other types return null, so callers get no description for them.
            default:
                return null;
        }
    }

    /**
     * API 21 (Lollipop) and later get the white warning drawable; older devices get the legacy
     * one.
     */
    public int getWarningIconResId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_warning_white_48dp;
        } else {
            return R.drawable.service_warning;
        }
    }

    /**
     * Same version split as the warning icon, here for the standby notification icon.
     */
    public int getServiceIconResId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.noti_bar_lollipop;
        } else {
            return R.drawable.noti_bar_4;
        }
    }
}
