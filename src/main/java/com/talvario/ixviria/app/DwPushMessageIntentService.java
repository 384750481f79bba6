/*
 * Push message service that builds notifications with DwNotificationHelper and maps target views
 * through DeepLinkHandler. GROUP_MEMBER_JOINED messages skip the base handling and only set a flag
 * in SPService.
 */
package com.talvario.ixviria.app;

import android.content.Context;

import com.talvario.ixviria.api.SPService;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.PushMessageIntentService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DwPushMessageIntentService extends PushMessageIntentService {

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }

    @Override
    public String getTargetView(String targetView) {
        // A known target view is returned as it is, a deep link key is mapped to its tag, and null
        // or unknown input gives null.
        DeepLinkHandler deepLinkHandler = new DeepLinkHandler(getApplication());

        if (targetView == null) {
            return null;
        }

        if (deepLinkHandler.isTargetView(targetView)) {
            return targetView;
        }

        if (deepLinkHandler.containsKey(targetView)) {
            return deepLinkHandler.getTag(targetView);
        }

        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> messageData = message.getData();
        String targetView = messageData.get("target_view");
        // Compares the raw target_view data value; every other message, including one without a
        // target_view, goes to the base handling.
        if (targetView != null && targetView.equals("GROUP_MEMBER_JOINED")) {
            SPService spService = SPService.getSPService(getApplicationContext());
            spService.rateAppPushReceived(true);
        } else {
            super.onMessageReceived(message);
        }
    }

    @Override
    public void onCreate() {
    }
}
