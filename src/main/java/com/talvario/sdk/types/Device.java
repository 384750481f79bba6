package com.talvario.sdk.types;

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
}
