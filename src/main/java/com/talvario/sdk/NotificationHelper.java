package com.talvario.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Shows the push notifications of the app. The app says which title, icon, channel and activity
 * they use; a tap opens that activity at the message's target view.
 */
public abstract class NotificationHelper {
    public static final String EXTRA_WARP_TO_FRAGMENT = "com.talvario.ixviria.WARP_TO_FRAGMENT_ACTION";

    private final Context mContext;

    public NotificationHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public abstract String getContentTitle();

    public abstract int getIcon();

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract String getNotificationChannelId();

    public abstract void setupNotificationChannel();

    /**
     * The informational notifications (friends, results, achievements) are stale once the app is
     * in front, so they are taken down; the Facebook connect prompt stays.
     */
    public void cancelNotificationsOnAppForegrounding() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (int noteId : PushMessage.INFO_NOTE_LIST) {
            manager.cancel(noteId);
        }
    }

    /**
     * Posts message under its note id, so a newer message of the same kind replaces the older one.
     */
    public void showPushMessage(PushMessage message, String targetView) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannel();
        }
        Intent intent = new Intent(mContext, getMainActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (targetView != null) {
            intent.putExtra(EXTRA_WARP_TO_FRAGMENT, targetView);
        }
        if (message.noteId == PushMessage.NOTE_ID_FB_CONNECT) {
            intent.putExtra(PushMessage.NOTIFICATIION_OPEN_FB_DIALOG, true);
        }
        if (message.targetFriendId != 0) {
            intent.putExtra(PushMessage.NOTIFICATION_TARGET_FRIEND_ID, message.targetFriendId);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, message.noteId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getNotificationChannelId())
                .setSmallIcon(getIcon())
                .setContentTitle(getContentTitle())
                .setContentText(message.customText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.customText))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(message.noteId, builder.build());
    }
}
