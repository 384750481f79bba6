package com.talvario.sdk.types;

/**
 * What the SDK keeps about a tag it has connected to: its MAC, versions, battery level, how often
 * it connected and recorded trips, and when it last connected.
 */
public class TagSummary {
    public String mac;
    public Version hardwareVersion;
    public Version firmwareVersion;
    public int batteryLevel;
    public int tagConnectionCount;
    public int tripCount;
    public boolean isConnected;
    public long lastConnectionTs;

    public String getVersion() {
        return firmwareVersion == null ? null : firmwareVersion.toString();
    }

    @Override
    public String toString() {
        return "TagSummary{mac='" + mac + "', version=" + getVersion() + ", batteryLevel=" + batteryLevel
                + ", isConnected=" + isConnected + '}';
    }
}
