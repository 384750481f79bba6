/*
 * Decides from phone sensors alone whether the user is driving, giving 0 for driving, 1 for
 * possibly driving or 2 for not driving. onUserActivity folds activity-recognition updates into a
 * clamped score and vehicle count, and bucketFor turns these into a bucket. Location fixes fill a
 * five-slot ring that classifyFromSpeeds sorts into speed bands. A geoexit check combines the
 * latest activity with a WiFi distance. A history of at most three finished trips and GPS bursts
 * lets shouldSuppress veto a start on an unchanged WiFi network or when every recent trip looked
 * phantom. Public methods are synchronized on the instance.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.DetectedActivityType;
import com.talvario.sdk.tuple.DetectedUserActivity;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.util.Sp;

import com.common.resources.util.MessageBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PhoneOnlyStartDetector {
    /**
     * Built by getInstance from the shared config and ConnectionManager.
     */
    private static PhoneOnlyStartDetector instance;
    /**
     * Bucket stored by the last updateState call that changed it. It starts at 2 and is returned
     * unchanged for duplicate activity updates.
     */
    private int lastBucket;
    /**
     * Net count of vehicle-type activity updates, floored at 0 in onUserActivity and capped at
     * minInVehicleCount by updateState.
     */
    private int lastCount;
    /**
     * Running activity score, never below 0 and capped at inVehicleConfidenceThreshold when
     * stored.
     */
    private float lastDriveScore;
    /**
     * Set by logState to whether the last printed speed state came with an activity. A change in
     * this forces a new log line.
     */
    private boolean lastInVehicle;
    /**
     * lastLogTime, lastReason and lastState are written only by logState. The -1 start values make
     * the first call always print.
     */
    private long lastLogTime;
    private String lastReason;
    private int lastState;
    private final DriveDetectorConfig config;
    private final ConnectionManager connectionManager;
    /**
     * Newest non-duplicate activity. classifyFromSpeeds and detectDriveStartOnGeoexit treat it as
     * stale after five minutes.
     */
    private UserActivity lastActivity = null;
    /**
     * Read only by classifyFromSpeeds. There it is trusted for 600 s when the activity is stale or
     * the count is too low.
     */
    private UserActivityTransition lastTransition = null;
    /**
     * Holds the oldest trip first. addStoppedTrip and recordGpsBurst drop the head once the size
     * passes three, so at most three trips are kept.
     */
    private final Deque<PhoneOnlyTrip> recentTrips = new ArrayDeque<>();
    /**
     * Ring of the last five fixes. Slots are nulled once a fix is older than a minute, and speeds
     * are classified only when all five slots are filled.
     */
    private final Location[] recentLocations = new Location[5];
    /**
     * Slot of the newest fix. onLocation advances the index before writing, so from the initial 0
     * the first fix lands in slot 1, then 2, 3, 4 and 0.
     */
    private int locationIndex = 0;

    private int getLastBucket() {
        return this.lastBucket;
    }

    private int getLastCount() {
        return this.lastCount;
    }

    private float getLastScore() {
        return this.lastDriveScore;
    }

    /**
     * Starts idle, with score 0, count 0 and bucket 2. The config and connection manager are kept
     * for the detector's lifetime.
     */
    public PhoneOnlyStartDetector(DriveDetectorConfig driveDetectorConfig, ConnectionManager connectionManager) {
        this.lastState = -1;
        this.lastLogTime = -1L;
        this.lastInVehicle = false;
        this.lastReason = null;
        this.lastDriveScore = 0.0F;
        this.lastCount = 0;
        this.lastBucket = 2;
        this.config = driveDetectorConfig;
        this.connectionManager = connectionManager;
    }

    /**
     * Reuses the cached DriveDetectorConfig, so the detector and any other config user share the
     * same tuning values.
     */
    public static synchronized PhoneOnlyStartDetector getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneOnlyStartDetector(DriveDetectorConfig.getInstance(context), ConnectionManager.get(context));
        }
        return instance;
    }

    /**
     * Classifies the five newest fixes and logs the result via logState, which returns the state
     * unchanged. A fresh bicycle activity or an airplane-range speed gives 2. Two car-range speeds
     * give 0. Three slow-range speeds give 0 or 1 depending on recent activity evidence. Anything
     * else gives 2.
     */
    public synchronized int classifyFromSpeeds(String reason) {
        long now = Clock.now();
        // Uses the absolute age, so a fix stamped more than a minute in the future is dropped too.
        // Any dropped slot makes the window incomplete below.
        for (int i = 0; i < 5; i++) {
            Location[] locations = this.recentLocations;
            if (locations[i] != null && Math.abs(now - locations[i].ts) > TimeUnit.MINUTES.toMillis(1L)) {
                this.recentLocations[i] = null;
            }
        }
        boolean recordBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);
        if (!hasFullLocationWindow()) {
            return logState(reason, 2, now, null, null);
        } else if (this.lastActivity != null && now - this.lastActivity.ts < TimeUnit.MINUTES.toMillis(5L) && !recordBicycle && this.lastActivity.maxType == DetectedActivityType.ON_BICYCLE) {
            return logState(reason, 2, now, this.lastActivity, null);
        } else {
            int slowCount = 0;
            int carCount = 0;
            int airplaneCount = 0;
            // Bands are exclusive and checked from the top, and a speed below 5.36 counts in none
            // of them. For example, [10, 12, 3, 4, 6] gives carCount 2 and so 0. [10, 6, 6, 6, 2]
            // gives carCount 1 and slowCount 3, so it goes to the slow branch.
            for (int i = 0; i < 5; i++) {
                float speed = this.recentLocations[i].sp;
                if (speed >= 90.0f) {
                    airplaneCount++;
                } else if (speed >= 8.94f) {
                    carCount++;
                } else if (speed >= 5.36f) {
                    slowCount++;
                }
            }
            // A single speed of 90 or more outweighs any number of car-range readings.
            if (airplaneCount > 0) {
                return logState(reason, 2, now, null, "airp");
            }
            if (carCount > 1) {
                return logState(reason, 0, now, null, "car");
            }
            if (slowCount > 2) {
                // Activity evidence counts only when it is under five minutes old and the vehicle
                // count has reached minInVehicleCount. Otherwise a transition younger than 600 s
                // still gives 0. With neither, the slow speeds alone give 1.
                if (this.lastActivity == null || now - this.lastActivity.ts >= TimeUnit.MINUTES.toMillis(5L) || getLastCount() < this.config.minInVehicleCount) {
                    UserActivityTransition userActivityTransition = this.lastTransition;
                    if (userActivityTransition == null || userActivityTransition.getAgeInSeconds() >= 600) {
                        return logState(reason, 1, now, null, "slow, !ua 1");
                    }
                    return logState(reason, 0, now, null, "slow, uaT 0");
                }
                return logState(reason, 0, now, this.lastActivity, "slow, ua 0");
            }
            return logState(reason, 2, now, null, " 2");
        }
    }

    /**
     * Checks presence only. Freshness comes from the pruning at the top of classifyFromSpeeds, so
     * a caller outside it may see true for old fixes.
     */
    public synchronized boolean hasFullLocationWindow() {
        for (int i = 0; i < 5; i++) {
            if (this.recentLocations[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing newest trip, or one with startTime 0, never suppresses. With
     * suppressOnUnchangedWifi on and WiFi data on that trip, an unchanged BSSID gives NET; any
     * other BSSID wipes the history and gives null. Otherwise PHANTOM needs phantom detection on,
     * three stored trips and every one of them phantom.
     */
    public synchronized PhoneOnlySuppressReason shouldSuppress() {
        PhoneOnlyTrip phoneOnlyTrip = null;
        if (this.recentTrips.size() != 0) {
            phoneOnlyTrip = this.recentTrips.getLast();
        }
        if (phoneOnlyTrip != null && phoneOnlyTrip.startTime != 0) {
            if (this.config.suppressOnUnchangedWifi && phoneOnlyTrip.hasWifi()) {
                if (phoneOnlyTrip.matchesWifi(this.connectionManager.getWiFiBssid())) {
                    CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "net");
                    return PhoneOnlySuppressReason.NET;
                }
                // A changed network wipes all trips. The phantom rule must then see three new
                // phantom entries before it can suppress again.
                clearPhantomState("WIFI_CHANGED");
                return null;
            } else if (!this.config.usePhantomDetection) {
                CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom suppression disabled");
                return null;
            } else if (this.recentTrips.size() < 3) {
                return null;
            } else {
                for (PhoneOnlyTrip recentTrip : this.recentTrips) {
                    if (!recentTrip.isPhantom) {
                        return null;
                    }
                }
                CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom");
                return PhoneOnlySuppressReason.PHANTOM;
            }
        }
        CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "no recent trip found");
        return null;
    }

    /**
     * Folds one activity update into the score and count and returns the resulting bucket. Take
     * the defaults of offset 30, thresholds 60 and 30, and minimum count 1, starting from rest. An
     * IN_VEHICLE update at confidence 75 gives score 45, count 1 and bucket 1. A second such
     * update gives score 90 and count 2, so bucket 0, stored as 60 and 1.
     */
    public synchronized int onUserActivity(String tag, UserActivity userActivity) {
        // A duplicate changes nothing and repeats the stored bucket, so re-delivered updates
        // cannot grow the score.
        if (this.lastActivity != null && this.lastActivity.isDuplicate(userActivity)) {
            return getLastBucket();
        }
        this.lastActivity = userActivity;
        float lastScore = getLastScore();
        int lastCount = getLastCount();
        float confidence = userActivity.inVehicleConfidence;
        boolean recordBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);
        if (recordBicycle) {
            int bicycleConfidence = 0;
            // If several ON_BICYCLE entries appear, the confidence of the last one is used.
            for (DetectedUserActivity detectedUserActivity : userActivity.activities) {
                if (detectedUserActivity.type == DetectedActivityType.ON_BICYCLE) {
                    bicycleConfidence = detectedUserActivity.confidence;
                }
            }
            confidence = Math.max(userActivity.inVehicleConfidence, bicycleConfidence);
        }
        float scoreDelta = confidence - this.config.activityConfidenceOffset;
        DetectedActivityType maxType = userActivity.maxType;
        // Any top type other than IN_VEHICLE lowers the count by one, not below 0. ON_BICYCLE is
        // also exempt when bicycles are recorded.
        if (maxType != DetectedActivityType.IN_VEHICLE && (!recordBicycle || maxType != DetectedActivityType.ON_BICYCLE)) {
            lastCount--;
            if (lastCount < 0) {
                lastCount = 0;
            }
        } else {
            lastCount++;
        }
        float score = lastScore + scoreDelta;
        if (score < 0.0F) {
            score = 0.0f;
        }
        // The bucket is computed from the unclamped score and count. updateState clamps only what
        // is stored.
        int bucket = bucketFor(score, lastCount, maxType, recordBicycle);
        updateState(score, lastCount, bucket, "ua", userActivity, tag);
        return bucket;
    }

    public synchronized void setActivityTransition(UserActivityTransition userActivityTransition) {
        this.lastTransition = userActivityTransition;
    }

    /**
     * Overwrites the oldest slot with the new fix and reclassifies the whole window.
     */
    public synchronized int onLocation(String tag, Location location) {
        int nextIndex = this.locationIndex + 1;
        this.locationIndex = nextIndex;
        if (nextIndex >= 5) {
            this.locationIndex = 0;
        }
        this.recentLocations[this.locationIndex] = location;
        return classifyFromSpeeds(tag);
    }

    // Logs the state only when it changed or at least a minute has passed since the last log.
    private int logState(String tag, int state, long now, UserActivity userActivity, String reason) {
        boolean hasActivity;
        if (userActivity != null) {
            hasActivity = true;
        } else {
            hasActivity = false;
        }
        // Prints on any change of state, of activity presence, or of reason, and otherwise at most
        // once a minute. Two null reasons count as equal, while null against text counts as a
        // change.
        if (state != this.lastState || hasActivity != this.lastInVehicle || (reason != null || this.lastReason != null) && (reason == null || !reason.equals(this.lastReason))
                || now - this.lastLogTime >= TimeUnit.MINUTES.toMillis(1L)) {
            // Builds the sp list. A fix over a minute old prints -1, and a fresh one prints its
            // speed to two decimals, with * on the newest slot. Empty slots are skipped, so the
            // list can be shorter than five.
            StringBuilder builder = MessageBuilder.startBuilder("sp [");
            for (int i = 0; i < 5; i++) {
                Location[] locations = this.recentLocations;
                if (locations[i] != null) {
                    if (Math.abs(now - locations[i].ts) > TimeUnit.MINUTES.toMillis(1L)) {
                        builder.append("-1");
                    } else {
                        builder.append(String.format(Locale.US, "%.2f", Float.valueOf(this.recentLocations[i].sp)));
                        if (i == this.locationIndex) {
                            builder.append("*");
                        }
                    }
                    if (i < 4) {
                        builder.append(" ");
                    }
                }
            }
            builder.append("]");
            if (userActivity != null) {
                builder.append(" ");
                builder.append(userActivity);
            }
            if (reason != null) {
                builder.append(" ");
                builder.append(reason);
            }
            CLog.i(tag, builder.toString());
            // These are remembered only when a line is printed, so the one-minute throttle counts
            // from the last printed line.
            this.lastState = state;
            this.lastLogTime = now;
            this.lastInVehicle = hasActivity;
            this.lastReason = reason;
        }
        return state;
    }

    /**
     * Returns only 1, a drive start, or 2, and needs an activity under five minutes old. An
     * IN_VEHICLE top type with confidence of at least the threshold minus 10 is accepted at once.
     * Otherwise, with the WiFi check on and the distance above wifiLossDistance, an IN_VEHICLE,
     * STILL or TILTING top type is accepted unless any listed activity is bicycle, foot, running
     * or walking, at any confidence. For example, a STILL top type at distance 300 with STILL and
     * TILTING listed gives 1. Adding WALKING gives 2.
     */
    public synchronized int detectDriveStartOnGeoexit(String tag, float wifiDistance) {
        if (this.lastActivity == null) {
            CLog.i(tag, "detectDriveStartOnGeoexit: no UA available");
            return 2;
        } else if (Clock.now() - this.lastActivity.ts > TimeUnit.MINUTES.toMillis(5L)) {
            CLog.i(tag, "detectDriveStartOnGeoexit: UA is stale " + this.lastActivity);
            return 2;
        } else {
            DetectedActivityType maxType = this.lastActivity.maxType;
            if (maxType == DetectedActivityType.IN_VEHICLE && this.lastActivity.inVehicleConfidence >= this.config.inVehicleConfidenceThreshold - 10.0f) {
                CLog.i(tag, "detectDriveStartOnGeoexit: driving " + this.lastActivity);
                return 1;
            } else if (this.config.wifiLossDistance >= 0.0f && wifiDistance > this.config.wifiLossDistance && (maxType == DetectedActivityType.IN_VEHICLE || maxType == DetectedActivityType.STILL || maxType == DetectedActivityType.TILTING)) {
                for (DetectedUserActivity detectedUserActivity : this.lastActivity.activities) {
                    switch (detectedUserActivity.type) {
                        case ON_BICYCLE:
                        case ON_FOOT:
                        case RUNNING:
                        case WALKING:
                            CLog.i(tag, "detectDriveStartOnGeoexit: UA mismatch, WiFiD=" + wifiDistance + " " + this.lastActivity);
                            return 2;
                        default:
                    }
                }
                CLog.i(tag, "detectDriveStartOnGeoexit: UA match, WiFiD=" + wifiDistance + " " + this.lastActivity);
                return 1;
            } else {
                return 2;
            }
        }
    }

    // 0: driving, 1: possibly driving, 2: not driving
    private int bucketFor(float score, int count, DetectedActivityType detectedActivityType, boolean recordBicycle) {
        // Bucket 0 needs a high score, a vehicle top type and enough count, all three at once.
        // With defaults, score 90 and count 2 on IN_VEHICLE give 0. The same values on STILL give
        // 1. A score of 45 gives 1, and a score of 20 gives 2.
        if (score >= this.config.inVehicleConfidenceThreshold) {
            return (detectedActivityType == DetectedActivityType.IN_VEHICLE || (recordBicycle && detectedActivityType == DetectedActivityType.ON_BICYCLE)) ? count >= this.config.minInVehicleCount ? 0 : 1 : 1;
        } else if (score >= this.config.lowConfidenceThreshold) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Logs the detector's current view under the tag, labelled (e.g. at a start/stop change).
     */
    public synchronized void log(String tag, String label) {
        // The value printed as inVehicle is whether the last printed speed state came with an
        // activity.
        CLog.i(tag, label + " bucket=" + lastBucket + " count=" + lastCount + " score=" + lastDriveScore
                + " inVehicle=" + lastInVehicle + " reason=" + lastReason + " recentTrips=" + recentTrips.size());
    }

    /**
     * Clears only score, count and bucket. The location window, last activity, transition and trip
     * history stay as they are.
     */
    public synchronized void reset(String tag, String reason) {
        updateState(0.0F, 0, 2, "reset " + reason, null, tag);
    }

    /**
     * Clamping here bounds how much evidence can build up. At threshold 60 and offset 30, a stored
     * score of 60 falls to 30, bucket 1, after one zero-confidence activity, and to 0, bucket 2,
     * after two.
     */
    private void updateState(float score, int count, int bucket, String message, UserActivity userActivity, String tag) {
        boolean changed = false;
        if (score > this.config.inVehicleConfidenceThreshold) {
            score = this.config.inVehicleConfidenceThreshold;
        }
        if (count > this.config.minInVehicleCount) {
            count = this.config.minInVehicleCount;
        }
        float oldScore = this.lastDriveScore;
        if (oldScore != score) {
            this.lastDriveScore = score;
            changed = true;
        }
        int oldCount = this.lastCount;
        if (oldCount != count) {
            this.lastCount = count;
            changed = true;
        }
        int oldBucket = this.lastBucket;
        if (oldBucket != bucket) {
            this.lastBucket = bucket;
            changed = true;
        }
        String text = (message + " s:" + oldScore + "->" + score + " c:" + oldCount + "->" + count + " b:" + oldBucket + "->" + bucket) + (userActivity != null ? " ua=" + userActivity : "");
        // Nothing is stored or logged when score, count and bucket are all unchanged.
        if (!changed) {
            return;
        }
        // Stays silent only when the detector was idle and remains idle: both scores under 10,
        // both counts 0 and both buckets 2.
        if (!(oldScore < 10.0f) || !(score < 10.0f) || oldCount >= 1 || count >= 1 || bucket != 2 || oldBucket != 2) {
            CLog.i(tag, text);
        }
    }

    /**
     * Stop data must be set before isPhantomTrip runs, because that method reads stopTime,
     * stopReason and stopWifiBssid.
     */
    public synchronized void addStoppedTrip(PhoneOnlyTrip phoneOnlyTrip, PhoneOnlyStopReason phoneOnlyStopReason) {
        phoneOnlyTrip.setStopWifiBssid(this.connectionManager.getWiFiBssid());
        phoneOnlyTrip.stopTime = Clock.now();
        phoneOnlyTrip.stopReason = phoneOnlyStopReason;
        phoneOnlyTrip.isPhantom = isPhantomTrip(phoneOnlyTrip);
        this.recentTrips.addLast(phoneOnlyTrip);
        // Keeps only the three newest trips.
        if (this.recentTrips.size() > 3) {
            this.recentTrips.removeFirst();
        }
        CLog.i("PhoneOnlyStartDetector", "stopTrip " + phoneOnlyTrip);
    }

    /**
     * Records a burst as an entry already marked phantom, with no stop data, so it counts toward
     * the all-phantom rule in shouldSuppress.
     */
    public synchronized void recordGpsBurst() {
        PhoneOnlyTrip phoneOnlyTrip = new PhoneOnlyTrip(PhoneOnlyStartReason.GPS_BURST, null, null);
        phoneOnlyTrip.isPhantom = true;
        this.recentTrips.addLast(phoneOnlyTrip);
        if (this.recentTrips.size() > 3) {
            this.recentTrips.removeFirst();
        }
    }

    /**
     * Logs only when there was history to drop.
     */
    public synchronized void clearPhantomState(String reason) {
        if (!this.recentTrips.isEmpty()) {
            CLog.i("PhoneOnlyStartDetector", "clearPhantomState: " + reason);
            this.recentTrips.clear();
        }
    }

    /**
     * A LOW_BATTERY stop or a non-null btAuto is never phantom. With the default 300000 ms, the
     * minimum duration is 270 s. A longer trip is phantom with at most one GPS fix and the same
     * start and stop BSSID, or with maxSpeed under a positive stopIfSpeedLessThan, or with fewer
     * than 0.1 fixes per second. For example, with the first two rules not met, 600 s with 50
     * fixes gives 0.083 and is phantom, while 60 fixes gives 0.1 and is not.
     */
    private boolean isPhantomTrip(PhoneOnlyTrip phoneOnlyTrip) {
        if (phoneOnlyTrip.stopReason == PhoneOnlyStopReason.LOW_BATTERY) {
            return false;
        }
        // Whole seconds, truncated toward zero.
        int durationSeconds = (int) ((phoneOnlyTrip.stopTime - phoneOnlyTrip.startTime) / 1000L);
        int minPhantomDuration = (int) (this.config.stopIfNoLocationMs / 1000L) - 30;
        boolean isSameWifi = phoneOnlyTrip.stopWifiBssid != null && phoneOnlyTrip.stopWifiBssid.equals(phoneOnlyTrip.startWifiBssid);
        // A zero duration makes this Infinity or NaN rather than throwing. Such a trip fails the
        // longer-than-minimum checks and returns false as long as minPhantomDuration is not
        // negative.
        float gpsCoverage = (float) phoneOnlyTrip.gpsCount / durationSeconds;
        // Logs the inputs before the btAuto check, so every trip not stopped for low battery
        // leaves a trace.
        MessageBuilder.appendObjectAndLog(MessageBuilder.startBuilder("phantomCheck distance=").append(phoneOnlyTrip.distance).append(" gpsCoverage=").append(gpsCoverage).append(" isSameWifi=").append(isSameWifi).append(" duration=").append(durationSeconds).append(" btAuto="), phoneOnlyTrip.btAuto, "PhoneOnlyStartDetector");
        if (phoneOnlyTrip.btAuto != null) {
            return false;
        }
        if (phoneOnlyTrip.gpsCount <= 1 && isSameWifi && durationSeconds > minPhantomDuration) {
            MessageBuilder.appendIntAndLog(MessageBuilder.startBuilder("phantom: isSameWifi gpsCount="), phoneOnlyTrip.gpsCount, "PhoneOnlyStartDetector");
            return true;
        } else if (durationSeconds > minPhantomDuration && this.config.stopIfSpeedLessThan > 0.0F && phoneOnlyTrip.maxSpeed < this.config.stopIfSpeedLessThan) {
            CLog.i("PhoneOnlyStartDetector", MessageBuilder.startBuilder("phantom: maxSpeed=").append(phoneOnlyTrip.maxSpeed).toString());
            return true;
        } else if (durationSeconds <= minPhantomDuration || gpsCoverage >= 0.1f) {
            return false;
        } else {
            CLog.i("PhoneOnlyStartDetector", "phantom: gpsCoverage " + gpsCoverage + "<" + 0.1f);
            return true;
        }
    }
}
