/*
 * A start accepted by onPhoneOnlyStart opens a PhoneOnlyTrip and resets the movement and location
 * clocks. onLocation then adds GPS count, top speed and distance to that trip, and checkState,
 * called from outside, picks at most one stop reason, hands the trip to the detector and clears
 * it. onUserActivity feeds the detector and can start a trip itself. Every public method holds the
 * same lock, so a fix cannot touch a trip while checkState is ending it.
 */
package com.talvario.sdk;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.tuple.DetectedActivityType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;

/**
 * Starts and ends phone-only (automatic) trips: a confirmed start from the detector or a
 * confident in-vehicle activity starts one; no movement or no location for the configured time,
 * or a flat battery, ends it. Starts and stops go out as START_STOP_CHANGE broadcasts.
 */
public class DriveLifecycleManager {

    private static final String TAG = "DriveLifecycleManager";

    private final PhoneOnlyStartDetector phoneOnlyStartDetector;
    private final TagScanPolicy tagScanPolicy;
    private final BatteryMonitor batteryMonitor;
    private final ConnectionManager connectionManager;
    private final AirplaneModeChecker airplaneModeChecker;
    private final LocalBroadcastManager localBroadcastManager;
    private final EventsManager eventsManager;
    private final DriveDetectorConfig config;

    /**
     * False until setPhoneOnlyEnabled(true), so starts are ignored by default.
     */
    private boolean phoneOnlyEnabled;
    /**
     * Null between trips; set only by an accepted start and cleared only by checkState.
     */
    private PhoneOnlyTrip currentTrip;
    /**
     * The trip's previous fix whatever its speed; null at a trip start, so the first fix adds no
     * distance.
     */
    private Location lastMovingLocation;
    private long lastMovingTime;
    private long lastLocationTime;

    public DriveLifecycleManager(PhoneOnlyStartDetector phoneOnlyStartDetector,
                                 TagScanPolicy tagScanPolicy,
                                 BatteryMonitor batteryMonitor,
                                 ConnectionManager connectionManager,
                                 AirplaneModeChecker airplaneModeChecker,
                                 LocalBroadcastManager localBroadcastManager,
                                 EventsManager eventsManager,
                                 DriveDetectorConfig config) {
        this.phoneOnlyStartDetector = phoneOnlyStartDetector;
        this.tagScanPolicy = tagScanPolicy;
        this.batteryMonitor = batteryMonitor;
        this.connectionManager = connectionManager;
        this.airplaneModeChecker = airplaneModeChecker;
        this.localBroadcastManager = localBroadcastManager;
        this.eventsManager = eventsManager;
        this.config = config;
    }

    public synchronized void setPhoneOnlyEnabled(boolean enabled) {
        CLog.i(TAG, "phoneOnlyEnabled=" + enabled);
        phoneOnlyEnabled = enabled;
    }

    /**
     * The detector confirmed a start.
     */
    public synchronized void onPhoneOnlyStart(PhoneOnlyStartReason reason) {
        // Ignored when disabled, when tagScanPolicy.isTagDetector() is true, or when a drive is
        // already running, so an ongoing trip keeps its state.
        if (!phoneOnlyEnabled || tagScanPolicy.isTagDetector() || CmtService.isInDrive()) {
            CLog.i(TAG, "start " + reason + " ignored enabled=" + phoneOnlyEnabled);
            return;
        }
        if (!batteryMonitor.hasSufficientBattery(false)) {
            CLog.i(TAG, "start " + reason + " ignored, low battery");
            return;
        }
        currentTrip = new PhoneOnlyTrip(reason, connectionManager.getWiFiBssid(), null);
        // Both clocks restart here so checkState measures from this start rather than from times
        // left by an earlier trip, which could end the new trip at its first check.
        lastMovingTime = Clock.now();
        lastLocationTime = Clock.now();
        lastMovingLocation = null;
        StartStopTuple tuple = StartStopTuple.getStart(DriveStartStopMethod.AUTOMATIC);
        tuple.trigger = reason.name();
        send(tuple);
    }

    public synchronized void onUserActivity(UserActivity userActivity) {
        if (userActivity == null) {
            return;
        }
        phoneOnlyStartDetector.onUserActivity(TAG, userActivity);
        // For example, with inVehicleConfidenceThreshold 70, an IN_VEHICLE activity at confidence
        // 80 starts a trip with reason USER_ACTIVITY, still subject to every guard in
        // onPhoneOnlyStart; at 60 only the detector sees it.
        if (userActivity.maxType == DetectedActivityType.IN_VEHICLE
                && userActivity.inVehicleConfidence >= config.inVehicleConfidenceThreshold
                && !CmtService.isInDrive()) {
            onPhoneOnlyStart(PhoneOnlyStartReason.USER_ACTIVITY);
        }
    }

    /**
     * A GPS fix during a trip: notes movement (speed at least stopIfSpeedLessThan).
     */
    public synchronized void onLocation(Location location) {
        Location loc = airplaneModeChecker.constrainLocation(null, location);
        // Stamped before the trip check, so it also advances between trips.
        lastLocationTime = Clock.now();
        if (currentTrip == null) {
            return;
        }
        currentTrip.gpsCount++;
        currentTrip.maxSpeed = Math.max(currentTrip.maxSpeed, loc.sp);
        if (lastMovingLocation != null) {
            float[] d = new float[1];
            android.location.Location.distanceBetween(lastMovingLocation.lat, lastMovingLocation.lon, loc.lat, loc.lon, d);
            // distanceBetween writes the metres between the two fixes into d[0].
            currentTrip.distance += d[0];
        }
        // A fix counts as moving when its speed reaches stopIfSpeedLessThan, or when it is the
        // trip's first fix; e.g. with a limit of 2, a fix at 1.5 leaves lastMovingTime alone and
        // brings a NO_MOVEMENT stop closer.
        if (loc.sp >= config.stopIfSpeedLessThan || lastMovingLocation == null) {
            lastMovingTime = Clock.now();
        }
        lastMovingLocation = loc;
    }

    /**
     * Once a minute in an automatic trip: ends it when it stopped moving or lost its locations
     * for stopIfNoLocationMs, or when the battery runs low.
     */
    public synchronized void checkState() {
        if (currentTrip == null || !CmtService.isInDrive()) {
            return;
        }
        long now = Clock.now();
        PhoneOnlyStopReason reason = null;
        // The order sets priority: low battery wins over a lost location, which wins over no
        // movement; e.g. if both clocks are past the limit, the reason is NO_LOCATION.
        if (!batteryMonitor.hasSufficientBattery(false)) {
            reason = PhoneOnlyStopReason.LOW_BATTERY;
        } else if (now - lastLocationTime > config.stopIfNoLocationMs) {
            reason = PhoneOnlyStopReason.NO_LOCATION;
        } else if (now - lastMovingTime > config.stopIfNoLocationMs) {
            reason = PhoneOnlyStopReason.NO_MOVEMENT;
        }
        if (reason == null) {
            return;
        }
        CLog.i(TAG, "stopping automatic trip: " + reason);
        // The detector receives the finished trip and its reason before the reference is dropped.
        phoneOnlyStartDetector.addStoppedTrip(currentTrip, reason);
        // Only a low-battery stop is sent with the LOW_BATTERY method; the other two reasons go
        // out as AUTOMATIC and differ only in trigger.
        StartStopTuple tuple = StartStopTuple.getStop(reason == PhoneOnlyStopReason.LOW_BATTERY
                ? DriveStartStopMethod.LOW_BATTERY : DriveStartStopMethod.AUTOMATIC);
        tuple.phantom = currentTrip.isPhantom;
        tuple.trigger = reason.name();
        currentTrip = null;
        send(tuple);
    }

    private void send(StartStopTuple tuple) {
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        localBroadcastManager.sendBroadcast(intent);
    }
}
