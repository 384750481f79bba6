package com.talvario.sdk;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DriveStartStopMethod;

/**
 * The service's location requests: GPS once a second while recording (high rate), GPS for a
 * while to confirm a detected start (searching), and passive fixes otherwise (low rate). The fixes
 * they bring reach PassiveManager's passive listener, which broadcasts each once as
 * ACTION_LOCATION_RECEIVED for the service to record; here only the last one is kept.
 */
public class CmtLocationManager {

    private static final String TAG = "CmtLocationManager";

    private static CmtLocationManager instance;

    private final CoreEnv env;
    private final LocationManager locationManager;
    private final Handler handler;
    private boolean highRate;
    private boolean searching;
    private long highRateUntil;
    private Location lastLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            synchronized (CmtLocationManager.this) {
                lastLocation = new Location(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable highRateTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (CmtLocationManager.this) {
                long remaining = highRateUntil - Clock.elapsedRealtime();
                if (highRate && remaining > 0) {
                    handler.postDelayed(this, remaining);
                } else if (searching && remaining <= 0) {
                    CLog.i(TAG, "search ended without a trip");
                    startLowRate(null);
                } else if (highRate) {
                    CLog.i(TAG, "high rate ended without renewal");
                    startLowRate(null);
                }
            }
        }
    };

    private CmtLocationManager(CoreEnv env) {
        this.env = env;
        this.locationManager = (LocationManager) env.getContext().getSystemService(Context.LOCATION_SERVICE);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static synchronized CmtLocationManager get(CoreEnv env) {
        if (instance == null) {
            instance = new CmtLocationManager(env);
        }
        return instance;
    }

    /**
     * GPS every second for a trip; minMillis is how long it stays on without renewal.
     */
    public synchronized void startHighRate(long minMillis) {
        searching = false;
        highRateUntil = Clock.elapsedRealtime() + minMillis;
        request(LocationManager.GPS_PROVIDER, 1000L);
        highRate = true;
        handler.removeCallbacks(highRateTimeout);
        handler.postDelayed(highRateTimeout, minMillis);
    }

    public synchronized void extendHighRate(long millis) {
        highRateUntil = Math.max(highRateUntil, Clock.elapsedRealtime() + millis);
    }

    /**
     * Back to passive fixes after a trip (method is how it ended; null when no trip ended).
     */
    public synchronized void startLowRate(DriveStartStopMethod method) {
        CLog.i(TAG, "low rate after " + method);
        highRate = false;
        searching = false;
        request(LocationManager.PASSIVE_PROVIDER, 60000L);
    }

    /**
     * GPS for two minutes to confirm a start the detector believes in.
     */
    public synchronized void startPhoneOnlyTrip() {
        if (highRate) {
            return;
        }
        searching = true;
        highRateUntil = Clock.elapsedRealtime() + CmtServiceController.ONE_MINUTE_MS * 2;
        request(LocationManager.GPS_PROVIDER, 1000L);
        handler.postDelayed(highRateTimeout, CmtServiceController.ONE_MINUTE_MS * 2);
    }

    /**
     * An impact alert keeps GPS on for its lifespan (ms), so its location stays current.
     */
    public synchronized void onStartOrExtendAlert(long lifespanMillis) {
        if (highRate) {
            extendHighRate(lifespanMillis);
        } else {
            startHighRate(lifespanMillis);
        }
    }

    public synchronized boolean isSearching() {
        return searching;
    }

    public synchronized void stop() {
        highRate = false;
        searching = false;
        handler.removeCallbacks(highRateTimeout);
        locationManager.removeUpdates(listener);
    }

    /**
     * The last fix these requests delivered, or null.
     */
    public synchronized Location getLocation() {
        return lastLocation;
    }

    /**
     * The platform's last known GPS (else network) fix, or null.
     */
    public Location getLastKnownLocation() {
        try {
            android.location.Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l == null) {
                l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return l == null ? null : new Location(l);
        } catch (SecurityException e) {
            return null;
        }
    }

    private void request(String provider, long intervalMillis) {
        locationManager.removeUpdates(listener);
        try {
            locationManager.requestLocationUpdates(provider, intervalMillis, 0f, listener, handler.getLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            CLog.w(TAG, "cannot request " + provider + " updates: " + e.getMessage());
        }
    }
}
