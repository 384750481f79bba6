/*
 * Holds one snapshot of the notification settings. The one-argument constructor leaves the service
 * channel unknown; the other looks for the channel whose id matches the service channel id.
 */
package com.talvario.sdk.internal.types;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import java.util.List;

/**
 * Whether the app may post notifications and, from API 26, whether the recording service's own
 * channel is blocked.
 */
public class NotificationPermissionState {
    public final boolean notificationsEnabled;
    public final Boolean serviceChannelBlocked;

    public NotificationPermissionState(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
        this.serviceChannelBlocked = null;
    }

    public NotificationPermissionState(boolean notificationsEnabled, List<NotificationChannel> channels, String serviceChannelId) {
        this.notificationsEnabled = notificationsEnabled;
        // Stays null when the list or the id is null or when no channel matches, so null means
        // unknown, not unblocked.
        Boolean blocked = null;
        if (channels != null && serviceChannelId != null) {
            for (NotificationChannel channel : channels) {
                if (serviceChannelId.equals(channel.getId())) {
                    // Only IMPORTANCE_NONE counts as blocked. The loop does not stop at a match,
                    // so if the id appeared twice the last channel would decide.
                    blocked = channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
                }
            }
        }
        this.serviceChannelBlocked = blocked;
    }

    @Override
    public String toString() {
        return "NotificationPermissionState enabled=" + notificationsEnabled + " serviceChannelBlocked=" + serviceChannelBlocked;
    }
}
