/*
 * getInstance reads the telephony manager, the Wi-Fi manager and a map of connected networks into
 * an immutable value. equals and hashCode compare all four fields, so a caller can drop a snapshot
 * that matches the previous one.
 */
package com.talvario.sdk.internal.types;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.TreeSet;

/**
 * The phone's network surroundings at one moment: carrier, network country, Wi-Fi on or off and
 * the transports of the connected networks. Two equal environments are not logged twice.
 */
public class NetworkEnvironment {
    public final String operator;
    public final String countryIso;
    public final boolean wifiEnabled;
    public final String transports;

    private NetworkEnvironment(String operator, String countryIso, boolean wifiEnabled, String transports) {
        this.operator = operator;
        this.countryIso = countryIso;
        this.wifiEnabled = wifiEnabled;
        this.transports = transports;
    }

    public static NetworkEnvironment getInstance(TelephonyManager telephonyManager, WifiManager wifiManager,
                                                 Map<Network, NetworkCapabilities> capabilities) {
        // A null TelephonyManager leaves both operator and country null rather than failing.
        String operator = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
        String country = telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null;
        // A missing WifiManager counts as Wi-Fi off.
        boolean wifi = wifiManager != null && wifiManager.isWifiEnabled();
        // The sorted set drops duplicates and fixes the order, so the same networks always give
        // the same string whatever order the map returns them in. For example, a Wi-Fi network
        // plus a cellular one, seen in either order, gives "cellular,wifi".
        TreeSet<String> kinds = new TreeSet<>();
        if (capabilities != null) {
            for (NetworkCapabilities nc : capabilities.values()) {
                if (nc == null) {
                    continue;
                }
                // Only these four transports are named; a network that has none of them adds
                // nothing to the set.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    kinds.add("wifi");
                }
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    kinds.add("cellular");
                }
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    kinds.add("bluetooth");
                }
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    kinds.add("ethernet");
                }
            }
        }
        // With no networks, or none of the four transports, transports is the empty string, not
        // null.
        return new NetworkEnvironment(operator, country, wifi, String.join(",", kinds));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetworkEnvironment)) {
            return false;
        }
        NetworkEnvironment other = (NetworkEnvironment) o;
        return java.util.Objects.equals(operator, other.operator)
                && java.util.Objects.equals(countryIso, other.countryIso)
                && wifiEnabled == other.wifiEnabled
                && java.util.Objects.equals(transports, other.transports);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal snapshots hash alike in sets
        // and maps.
        return java.util.Objects.hash(operator, countryIso, wifiEnabled, transports);
    }

    @Override
    public String toString() {
        return "NetworkEnvironment operator=" + operator + " country=" + countryIso + " wifi=" + wifiEnabled + " transports=" + transports;
    }
}
