/*
 * Service listener that builds the service's ongoing notification from its state, in a normal and
 * a fleet form, and on Android O and later creates the notification channel for it. Both state
 * methods choose a title and text from string resources and pass them to the private builder. The
 * builder sets the channel, icon, expandable text and a tap intent. The fleet text can include the
 * end time of the current fleet schedule, formatted by getFormattedTime. The channel id used when
 * building is the same one the channel is created with and the one getNotificationChannelId
 * returns.
 */
package com.talvario.ixviria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;
import com.talvario.sdk.FleetScheduleManager;
import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.types.ServiceState;

import com.common.resources.util.MessageBuilder;

import java.text.DateFormat;
import java.util.Date;

import org.joda.time.LocalDateTime;

public class DwServiceListener extends CmtServiceListener {
    public static final String TAG = "DwServiceListener";
    public DwServiceListener(CmtService cmtService) {
        super(cmtService);
        // NotificationChannel exists only from API 26. On earlier versions NotificationCompat
        // ignores the channel id passed to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannels();
        }
    }

    /**
     * A null date gives "-". Time only is used when the timestamp falls on today's date and
     * its hour is before 12; otherwise date and time. Example: now 15:00, timestamp 09:00 today
     * gives hour 9, so time only. A timestamp of 20:00 the evening before is on another date,
     * so date and time. A time on any other day, past or future, is also shown with its date.
     */
    private CharSequence getFormattedTime(Date dt) {
        if (dt == null) return "-";

        String s;
        // Both values use the default time zone, so "today" means the local calendar date.
        LocalDateTime now = new LocalDateTime();
        LocalDateTime tstamp = new LocalDateTime(dt.getTime());
        if (tstamp.toLocalDate().equals(now.toLocalDate()) && tstamp.hourOfDay().get() < 12) {
            // time only, today before noon
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
            s = df.format(dt);
        } else {
            // date/time, today afternoon or another day
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            s = df.format(dt);
        }
        return s;
    }


    private Notification getNotification(String title, String text) {
        // BigTextStyle lets longer text, such as the fleet line with its end time, expand instead
        // of being cut off.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(cmtService, DwService.NOTIFICATION_CHANNEL_SERVICE)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(getNotificationIcon())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        builder.setContentIntent(getNotificationStartIntent());

        Notification notification = builder.build();
        return notification;
    }


    private PendingIntent getNotificationStartIntent() {
        String dwPackageName = cmtService.getPackageName();
        // For package "a.b" the action is "a.b.action.START_MAIN_ACTIVITY". The intent is
        // implicit, so an activity must declare this action for a tap to open anything.
        String action = dwPackageName + ".action.START_MAIN_ACTIVITY";
        Intent intent = new Intent(action);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(cmtService);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call and
        // replaces its extras; this intent has none.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public Notification getNotification(ServiceState state) {

        int titleId;
        // RECORDING and IMPACT show a trip in progress. IDLE and every other state fall to the
        // waiting text.
        switch (state) {
            case ACTIVE_RECORDING:
            case ACTIVE_IMPACT:
                titleId = R.string.service_notification_trip_in_progress;
                break;
            case ACTIVE_IDLE:
            default:
                titleId = R.string.service_notification_waiting_for_trip;
                break;
        }

        // The title is always the service name; the state picks only the text.
        String title = getResourceString(R.string.service_name);
        String text = getResourceString(titleId);
        return getNotification(title, text);
    }

    @Override
    public Notification getFleetNotification(ServiceState state) {
        String titleFmt = getResourceString(R.string.service_name_fleet);
        String appTitle = getResourceString(R.string.service_name);
        // The fleet title is a format string with the app's service name put in its first
        // placeholder.
        String title = String.format(titleFmt, appTitle);

        // This default also covers states not listed below, such as ACTIVE_IMPACT, which here
        // shows the waiting text although getNotification shows a trip in progress for it.
        String text = getResourceString(R.string.service_notification_waiting_for_trip);
        switch (state) {
            case ACTIVE_RECORDING:
                text = getResourceString(R.string.service_notification_trip_in_progress);
                break;
            case ACTIVE_IDLE:
            case ACTIVE_SEARCHING:
                FleetSchedule fleetState = FleetScheduleManager.get(cmtService).getSchedule();
                // There are three outcomes. A schedule with an end time gives the on-duty or
                // off-duty text with the formatted time put in. A schedule without an end time
                // keeps the waiting text. No schedule gives the permanent on-duty text. Example:
                // inStandby true and an end time of 09:30 today give the off-duty string with the
                // short time.
                if (fleetState != null && fleetState.endTime != null) {
                    CLog.v(TAG, "fleet waiting for trip: " + fleetState);
                    int stringId = fleetState.inStandby ? R.string.service_notification_fleet_off_duty : R.string.service_notification_fleet_on_duty;
                    text = getResourceString(stringId);
                    String time = String.format(text, getFormattedTime(fleetState.endTime));
                    text = time;
                }
                if (fleetState == null) {
                    text = cmtService.getString(R.string.service_notification_fleet_on_duty_permanent);
                    CLog.v(TAG, "fleet waiting for trip, no schedule");
                }

                break;
        }

        return getNotification(title, text);
    }

    @Override
    public int getNotificationId() {
        // The id is kept as a string resource and parsed, so it must hold a decimal integer, or
        // NumberFormatException is thrown.
        String s = getResourceString(R.string.notification_id);
        int id = Integer.parseInt(s);
        return id;
    }

    @Override
    public String getNotificationChannelDescription(Context context) {
        // The description is set on the channel directly in setupNotificationChannels.
        return null;
    }

    public int getNotificationIcon() {
        // A resource flag selects the launcher mipmap. Otherwise Lollipop and later get their own
        // bar drawable, and older versions get the other one.
        boolean useMipmap = MessageBuilder.getBoolean(R.bool.useMipmapIconInNotifications);
        return useMipmap ? R.mipmap.ic_launcher :
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4);
    }

    public String getResourceString(int resId) {
        return cmtService.getString(resId);
    }

    /**
     * Must run only on API 26 or later; the constructor checks this. Creating a channel whose id
     * already exists updates its name and description rather than adding a second channel.
     */
    public void setupNotificationChannels() {
        NotificationManager mNotificationManager = (NotificationManager)
                cmtService.getSystemService(Context.NOTIFICATION_SERVICE);

        String id = DwService.NOTIFICATION_CHANNEL_SERVICE;
        String name = cmtService.getString(R.string.service_channel_name);
        String description = cmtService.getString(R.string.service_channel_description);
        // Low importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel =
                new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        mNotificationManager.createNotificationChannel(mChannel);
    }

    @Override
    public String getNotificationChannelId(Context context) {
        return DwService.NOTIFICATION_CHANNEL_SERVICE;
    }

    @Override
    public CharSequence getNotificationChannelName(Context context) {
        return this.cmtService.getString(R.string.service_channel_name);
    }

    @Override
    public void onStateChanged(ServiceState state) {
        // The base class handles the state change before it is logged.
        super.onStateChanged(state);
        CLog.v(TAG, "onStateChanged " + state);
    }

}
