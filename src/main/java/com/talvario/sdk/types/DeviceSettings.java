package com.talvario.sdk.types;

/**
 * This device's settings as kept with the server: notification choices and the push token.
 */
public class DeviceSettings {
    public boolean notifyOnNewResults = true;
    public boolean notifyOnNewFriendRequests = true;
    public String firebaseId;

    public DeviceSettings() {
    }
}
