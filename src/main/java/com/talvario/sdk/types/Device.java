package com.talvario.sdk.types;

import android.os.Build;

/**
 * The device states the SDK watches and reports.
 */
public class Device {
    public enum ActivityRecognitionPermissionState { GRANTED, DENIED }

    public enum BluetoothState { ON, OFF }

    public enum GPSProviderChange { ENABLED, DISABLED }

    public enum NetlocProviderChange { ENABLED, DISABLED }

    public enum LocationPermissionState { ALWAYS, WHEN_IN_USE, PERMISSION_DENIED, SYSTEM_DISABLED }

    public enum NetworkState { CONNECTED, DISCONNECTED }

    public enum WiFiState { ON, OFF, UNKNOWN }

    /**
     * True on an emulator or a test host (generic or robolectric build fingerprint, SDK model
     * names), where Google Play services are not there to connect to.
     */
    public static boolean isFakeEnvironment() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("robolectric") || model.contains("google_sdk")
                || model.contains("Emulator") || model.contains("Android SDK built for");
    }
}
