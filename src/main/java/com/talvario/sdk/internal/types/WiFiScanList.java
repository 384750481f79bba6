/*
 * Builds a snapshot of a Wi-Fi scan. The constructor copies the scan results, orders them
 * strongest first, and keeps the first maxAps of them as AccessPoint values, each holding only
 * BSSID, signal level and frequency.
 */
package com.talvario.sdk.internal.types;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The strongest access points of a Wi-Fi scan (at most maxAps) and the connected one's BSSID.
 */
public class WiFiScanList {
    public final String connectedBssid;
    public final List<AccessPoint> accessPoints = new ArrayList<>();

    public static class AccessPoint {
        public final String bssid;
        public final int level;
        public final int frequency;

        AccessPoint(ScanResult r) {
            this.bssid = r.BSSID;
            this.level = r.level;
            this.frequency = r.frequency;
        }
    }

    public WiFiScanList(List<ScanResult> scanResults, WifiInfo connectionInfo, int maxAps) {
        this.connectedBssid = connectionInfo != null ? connectionInfo.getBSSID() : null;
        if (scanResults != null) {
            // The results are copied before sorting so the caller's list keeps its order. A null
            // list leaves accessPoints empty, and so does a maxAps of 0 or less.
            List<ScanResult> sorted = new ArrayList<>(scanResults);
            // Compares b against a, so the order is descending: a level of -40 comes before -70.
            Collections.sort(sorted, (a, b) -> Integer.compare(b.level, a.level));
            for (int i = 0; i < sorted.size() && i < maxAps; i++) {
                accessPoints.add(new AccessPoint(sorted.get(i)));
            }
        }
    }
}
