package com.talvario.sdk.types;

import android.content.Intent;

/**
 * A car Bluetooth connection or disconnection the app reported with ACTION_BT_AUTO.
 */
public class BtAutoEvent {
    public final String mac;
    public final boolean isConnected;

    public BtAutoEvent(String mac, boolean isConnected) {
        this.mac = mac;
        this.isConnected = isConnected;
    }

    /**
     * Null when the intent names no device.
     */
    public static BtAutoEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("com.talvario.extra.EXTRA_BT_AUTO_MAC")) {
            return null;
        }
        return new BtAutoEvent(intent.getStringExtra("com.talvario.extra.EXTRA_BT_AUTO_MAC"),
                intent.getBooleanExtra("com.talvario.extra.EXTRA_BT_AUTO_CONNECTED", false));
    }

    @Override
    public String toString() {
        return "BtAutoEvent " + mac + (isConnected ? " connected" : " disconnected");
    }
}
