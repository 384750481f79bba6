/*
 * Supplies the values the shared NotificationHelper needs for this app: app_name as the title, the
 * small icon, DwApp as the activity to open and the channel id. It also registers that channel
 * with the system.
 */
package com.talvario.ixviria.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.talvario.ixviria.R;
import com.talvario.sdk.NotificationHelper;

import com.common.resources.util.MessageBuilder;

public class DwNotificationHelper extends NotificationHelper {
    public static String DW_NOTIFICATION_CHANNEL = "DW_NOTIFICATION_CHANNEL";

    public DwNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public String getContentTitle() {

        return getContext().getString(R.string.app_name);
    }

    @Override
    public int getIcon() {
        // A resource flag selects the launcher mipmap; otherwise Lollipop and later get the
        // lollipop bar icon, and older versions get the older one.
        int icon = MessageBuilder.getBoolean(R.bool.useMipmapIconInNotifications)
                ? R.mipmap.ic_launcher
                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.noti_bar_lollipop
                :
                R.drawable.noti_bar_4);
        return icon;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }

    @Override
    public String getNotificationChannelId() {
        return DW_NOTIFICATION_CHANNEL;
    }

    @Override
    public void setupNotificationChannel() {
        Context context = getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = getNotificationChannelId();
        String channelName = context.getString(R.string.push_channel_name);
        String channelDescription = context.getString(R.string.push_channel_description);

        // NotificationChannel exists only from Android 8.0, so this must run there; creating a
        // channel with an existing id updates its name and description.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(channel);
    }
}
