package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talvario.sdk.tuple.Location;

import java.util.Set;

/**
 * Network state (any connection, Wi-Fi and its BSSID) and the last known location, which tells
 * whether the phone is in a country the app serves.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    private static ConnectionManager instance;

    private final Context context;
    private Location lastLocation;
    private String lastCountry;

    private ConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectionManager get(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The connected access point's BSSID, or null without a Wi-Fi connection.
     */
    public String getWiFiBssid() {
        if (!isWiFiConnected()) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
        return wifiInfo != null ? wifiInfo.getBSSID() : null;
    }

    public synchronized void setLastLocation(Location loc) {
        lastLocation = loc;
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    /**
     * A non-GPS fix while idle: kept as the last location and used for the country check.
     */
    public synchronized void onLocation(Location loc) {
        lastLocation = loc;
        lastCountry = null;
    }

    /**
     * Drops the cached country so the next check reads it again.
     */
    public synchronized void refresh() {
        lastCountry = null;
    }

    /**
     * True when the app serves every country, when the country is not known, or when the
     * network's country is one of the app's valid countries.
     */
    public synchronized boolean isValidCountry() {
        Set<String> valid = AppConfiguration.getValidCountries();
        if (valid == null || valid.isEmpty()) {
            return true;
        }
        if (lastCountry == null) {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            lastCountry = tm != null ? tm.getNetworkCountryIso() : null;
        }
        if (lastCountry == null || lastCountry.isEmpty()) {
            return true;
        }
        for (String c : valid) {
            if (c.equalsIgnoreCase(lastCountry)) {
                return true;
            }
        }
        CLog.i(TAG, "country " + lastCountry + " not valid");
        return false;
    }
}
