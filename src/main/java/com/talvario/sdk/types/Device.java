package com.talvario.sdk.types;

import android.os.Build;

/**
 * States of the phone that the SDK posts on the bus when they change, and a check for a test or
 * emulator host.
 */
public class Device {

    public enum BluetoothState {
        ON,
        OFF
    }

    public enum NetworkState {
        CONNECTED,
        DISCONNECTED
    }

    public enum WiFiState {
        ON,
        OFF,
        UNKNOWN
    }

    public enum GPSProviderChange {
        ENABLED,
        DISABLED
    }

    public enum NetlocProviderChange {
        ENABLED,
        DISABLED
    }

    public enum LocationPermissionState {
        ALWAYS,
        WHEN_IN_USE,
        PERMISSION_DENIED,
        SYSTEM_DISABLED
    }

    public enum ActivityRecognitionPermissionState {
        GRANTED,
        DENIED
    }

    private Device() {
    }

    /**
     * True on an emulator or a test host, where Google Play services are not there to connect to.
     */
    public static boolean isFakeEnvironment() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("robolectric") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }
}
