package com.talvario.sdk;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the server's push messages and shows each as a notification through the app's
 * NotificationHelper. The app maps the message's target view to one of its screens.
 */
public abstract class PushMessageIntentService extends FirebaseMessagingService {
    private static final String TAG = "PushMessageService";

    public abstract NotificationHelper getNotificationHelper(Context context);

    /**
     * The screen a tap on the notification opens, or null for the main screen.
     */
    public String getTargetView(String targetView) {
        return targetView;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        PushMessage pushMessage = new PushMessage(data.get("target_view"), data.get("target_url"),
                data.get("custom_text"), parseInt(data.get("target_friend_id")), parseInt(data.get("note_id")), data);
        CLog.v(TAG, "onMessageReceived " + pushMessage);
        if (pushMessage.customText == null) {
            // nothing to show
            return;
        }
        getNotificationHelper(this).showPushMessage(pushMessage, getTargetView(pushMessage.targetView));
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
