/*
 * Decides in the background when a drive may be starting, and keeps in place the platform location
 * hooks that feed that decision. Intents from receivers and local broadcasts become BgTripEvent
 * objects in handleIntent and are processed one at a time on a dedicated HandlerThread. Most
 * fields are therefore touched only by that thread, while Play services completion listeners write
 * back a few of them. process filters each event and gathers a location; updateCurrentLocation
 * then maintains a parked geofence, a user geofence, network location and activity recognition
 * requests, and asks the start evaluator whether to broadcast a trip start or request a GPS burst.
 * Each event's SharedPreferences edits collect in its own editor and are applied only after
 * processing finishes.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.internal.types.LatLngFence;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.UserActivityTransitionType;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds the detector state shared across events. getInstance returns one shared instance, while
 * the public constructor also lets callers inject collaborators.
 */
public class BgTripDetector {
    private static final String TAG = "BgTripDetector";
    /**
     * Activity recognition interval used while activity recognition is boosted or an ENTER
     * transition is remembered.
     */
    private static final long DEFAULT_CLOCK_INTERVAL_MILLIS = 60 * 1000;
    /**
     * Shorter activity recognition interval used whenever the service reports a drive in progress;
     * it overrides the other choices.
     */
    private static final long E5_CLOCK_INTERVAL_MILLIS = 10 * 1000;
    /**
     * Minimum gap between routine activity recognition refreshes when no boost is requested; see
     * updateUserActivityRequests.
     */
    private static final long UA_UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Distance from the parked fence below which no user geofence is placed, and at or beyond
     * which a phantom trip end gets one.
     */
    private static final double PARKED_FENCE_MIN_REGION = 500;
    /**
     * Window after a handled geofence exit: a further exit inside it is ignored, and a user
     * activity inside it re-runs the geo-exit evaluation.
     */
    private static final long MIN_TIME_AFTER_GEOEXIT_FOR_QUICK_FIX = TimeUnit.MINUTES.toMillis(2);
    /**
     * Radius of every geofence this class registers, and the distance used to decide whether a
     * location lies inside a stored fence.
     */
    private static float geofenceRadiusMeters = 125;
    private final CoreEnv env;
    private final Context context;
    private final OnlineConfig onlineConfig;
    private final ConnectionManager connectionManager;

    private final PhoneOnlyStartDetector tripStartEvaluator;
    private final AnomalyChecker anomalyChecker;
    private final StillnessDetector stillnessDetector;
    private final ServiceNotifier serviceNotifier;
    private final ServiceLauncher tripStartBroadcaster;
    private final BtScanBootstraper btScanBootstrapper;
    private final Syncher syncher;
    private final InterruptedTripManager backgroundRestrictionTracker;

    /**
     * Created lazily in handleIntent under the instance lock; its looper thread runs process for
     * every event.
     */
    private EventHandler handler;
    /**
     * Only an ENTER transition is kept here; any other transition clears it. Read and written
     * through synchronized accessors.
     */
    private UserActivityTransition lastTransition = null;
    /**
     * True only until the first BgTripEvent is built, so the first event after construction is
     * treated as needing a start.
     */
    private boolean active = true;
    /**
     * Start time of the current GPS burst, or zero after a non-burst launch; used to relabel
     * passive GPS starts as burst starts.
     */
    private long lastGpsBurstMillis = 0;
    /**
     * Time from which a further burst request is rejected for the configured timeout; zero means
     * no burst is pending.
     */
    private long nextGpsBurstMillis = 0;
    /**
     * Written by the addGeofences listener and read after the latch, so it reports whether the
     * latest createGeofence call succeeded in time.
     */
    private boolean geofenceAdded = false;
    /**
     * Tri-state: null until the first report, then the last reported geofencing state. Only an
     * explicit false blocks geofence creation in checkPrerequisites.
     */
    private Boolean geofencingEnabled = null;
    /**
     * In-memory copy of the parked fence, reloaded from preferences when null and cleared on
     * logout.
     */
    private LatLngFence parkedFence = null;
    /**
     * Compared against the current location in getDistanceFromWiFiLoss to measure how far the user
     * moved since that event.
     */
    private Location lastLocation;  // location of the last WiFi event

    /**
     * Last interval requested for activity recognition. A positive value is active; -1 means
     * removed or no permission; 0 marks a failed call, so the next check always re-issues a
     * request.
     */
    private long userActivityIntervalMillis = 0;
    /**
     * Time of the last change or permission check of activity recognition requests, used to
     * throttle refreshes.
     */
    private long lastUserActivityUpdateMillis = 0;
    /**
     * Time of the last successful network location request or received netloc fix. Zero forces the
     * next refresh to request again.
     */
    private long lastNetLocMillis = 0;
    /**
     * Time of the last request or removal call. It is used only to report how long ago that
     * happened when location turns unavailable.
     */
    private long lastNetLocRequestMillis = 0;
    /**
     * Last stored activity result, used to drop a repeated delivery of the same result.
     */
    private UserActivity lastActivity = null;

    /**
     * Time of the last geofence exit that was acted on.
     */
    private long lastGeoExitMillis = 0;
    /**
     * Keeps the background-restriction notification from being shown or removed more than once per
     * change of state.
     */
    private boolean backgroundRestrictedNotified = false;
    /**
     * Last message per function name, so logIfChanged prints a repeated state only once.
     */
    private Map<String, String> lastLoggedValues= new HashMap<>();

    private static BgTripDetector instance;


    /**
     * Stores the collaborators and subscribes to three local broadcasts. Each broadcast becomes an
     * event through handleIntent with a callback that does nothing, and is dropped entirely while
     * the online config is disabled.
     */
    public BgTripDetector(CoreEnv env, OnlineConfig onlineConfig,
                          ConnectionManager connectionManager, PhoneOnlyStartDetector tripStartEvaluator,
                          AnomalyChecker anomalyChecker,
                          StillnessDetector stillnessDetector, BtScanBootstraper btScanBootstrapper,
                          InterruptedTripManager backgroundRestrictionTracker,
                          ServiceNotifier serviceNotifier,
                          ServiceLauncher tripStartBroadcaster, Syncher syncher) {
        this.env = env;
        this.context = env.getContext();
        this.onlineConfig = onlineConfig;
        this.connectionManager = connectionManager;
        this.tripStartEvaluator = tripStartEvaluator;
        this.anomalyChecker = anomalyChecker;
        this.stillnessDetector = stillnessDetector;
        this.btScanBootstrapper = btScanBootstrapper;
        this.backgroundRestrictionTracker = backgroundRestrictionTracker;
        this.serviceNotifier = serviceNotifier;
        this.tripStartBroadcaster = tripStartBroadcaster;
        this.syncher = syncher;

        // The two permission-change actions are not listed in intentToAction, so they become
        // ACTION_BOOTSTRAP events; the location action becomes ACTION_EXT_LOC.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        env.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the config through its static getter rather than the injected field.
                if (!OnlineConfig.get(BgTripDetector.this.context).isEnabled()) {
                    return;
                }

                // No caller waits on these events, so completion needs no action.
                CompletionCallback cb = new CompletionCallback() {
                    @Override
                    public void done() {
                    }
                };
                handleIntent(intent, cb);
            }
        }, filter);
    }

    /**
     * Reads the stored fence rather than the cached field. A fence saved with created=false, as
     * checkGeofenceSuccess does after an error, counts as missing and leads to recreation.
     */
    private boolean hasParkedFence(BgTripEvent tripEvent) {
        LatLngFence fence = Sp.load("PARKED_FENCE", LatLngFence.class, tripEvent.logTag);
        return fence != null && fence.isCreated();
    }

    /**
     * Returns the platform location carried under the "location" extra of any event's intent, not
     * only external-location events, as long as external locations are enabled in the online
     * config. Failures while reading the extras are logged and yield null.
     */
    private android.location.Location extractPassiveLocation(BgTripEvent tripEvent) {
        if (!onlineConfig.isExtLocEnabled()) {
            return null;
        }

        try {
            Bundle extras = tripEvent.intent.getExtras();
            // Only a non-null value under "location" counts; a missing key or a null value lets
            // process fall back to other location sources.
            if (extras != null && extras.containsKey("location")) {
                android.location.Location loc = (android.location.Location) extras.get("location");
                if (loc != null) {
                    return loc;
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "extractPassiveLocation", e);
        }
        return null;
    }

    /**
     * Flips the transition type of the parked geofence after it was triggered.
     */
    private void flipParkedGeofence(BgTripEvent tripEvent) {
        // Non-geofence events and triggers of other fences leave the parked fence untouched; any
        // exception is logged rather than thrown.
        if (tripEvent.geofenceEvent == null) {
            return;
        }
        try {
            if (!tripEvent.geofenceEvent.isParkedTriggered()) {
                return;
            }

            // Enter (1) becomes exit (2), and any other value, dwell (4) included, becomes enter,
            // so the fence next fires on the opposite crossing.
            int transition = tripEvent.geofenceEvent.getTransitionType();
            // 1 = enter, 2 = exit
            int newTransition = transition == 1 ? 2 : 1;

            String msg = "parked geofence " + (transition == 1 ? "enter" : "exit");
            DebugUtils.toast(context, tripEvent.logTag, msg, true);
            // Refreshes the cached parked fence from preferences before reusing it; without a
            // stored fence there is nothing to re-register.
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, tripEvent.logTag);
            if (parkedFence == null) {
                return;
            }
            createGeofence(tripEvent, parkedFence, newTransition, "FLIP");
        } catch (Exception e) {
            CLog.e(tripEvent.logTag, "flipParkedGeofence", e);
        }
    }


    /**
     * Returns the distance between the location saved at the last WiFi event and the current one.
     * It returns -1 when no WiFi location was saved, when the device has a WiFi connection now, or
     * when the event has no location.
     */
    private float getDistanceFromWiFiLoss(BgTripEvent tripEvent) {
        if (lastLocation == null) {
            CLog.di(tripEvent.logTag, "getDistanceFromWiFiLoss", "no prior location");
            return -1;
        }
        // A current WiFi connection also yields -1, so no movement is reported while connected.
        if (ConnectionManager.get(context).getWiFiBssid() != null) {
            CLog.di(tripEvent.logTag, "getDistanceFromWiFiLoss", "reconnected to WiFi");
            return -1;
        }
        Location loc = tripEvent.getLocation();
        if (loc == null) {
            CLog.di(tripEvent.logTag, "getDistanceFromWiFiLoss", "no current location");
            return -1;
        }
        float d = lastLocation.distanceTo(loc);
        CLog.di(tripEvent.logTag, "getDistanceFromWiFiLoss", "distance=" + d);
        return d;
    }

    /**
     * Builds a short label for logs and for clearPhantomState. Geofence events get the transition
     * and fence names appended: an exit of the parked fence yields "geo_exit_parked", and a dwell
     * on a fence with id "home" yields "geo_dwell_home".
     */
    private String describeAction(BgTripEvent tripEvent) {
        switch (tripEvent.action) {
            case BgTripEvent.ACTION_BOOTSTRAP:
                return "bootstrap";
            case BgTripEvent.ACTION_RESTART:
                return "restart";
            case BgTripEvent.ACTION_NETLOC:
                return "netloc";
            case BgTripEvent.ACTION_USER_ACTIVITY:
                return "ua";
            case BgTripEvent.ACTION_USER_ACTIVITY_TRANSITION:
                return "ua_transition";
            case BgTripEvent.ACTION_START_STOP:
                return "start_stop";
            case BgTripEvent.ACTION_WIFI:
                return "wifi";
            case BgTripEvent.ACTION_BT_AUTO:
                return "bt_auto";
            case BgTripEvent.ACTION_EXT_LOC:
                return "ext_loc";
            default:
                if (tripEvent.geofenceEvent == null) {
                    CLog.w(tripEvent.logTag, "unexpected action " + tripEvent.action);
                    return "unknown";
                }
                try {
                    StringBuilder sb = new StringBuilder("geo");

                    int transition = tripEvent.geofenceEvent.getTransitionType();
                    if (transition == 1) {
                        sb.append("_enter");
                    } else if (transition == 2) {
                        sb.append("_exit");
                    } else if (transition == 4) {
                        sb.append("_dwell");
                    }

                    for (String id : tripEvent.geofenceEvent.getFenceIds()) {
                        if ("PARKED_FENCE".equals(id)) {
                            sb.append("_parked");
                        } else if ("USER_FENCE".equals(id)) {
                            sb.append("_user");
                        } else {
                            sb.append("_" + id);
                        }
                    }
                    return sb.toString();
                } catch (Exception e) {
                    CLog.e(tripEvent.logTag, "Failed to parse geo event", e);
                    return "geo";
                }

        }
    }

    /**
     * Returns true when the event's feature is switched off in the online config. Actions without
     * a flag, such as bootstrap, restart, start/stop and dock, are never skipped.
     */
    private boolean shouldSkipAction(BgTripEvent tripEvent) {
        if (tripEvent.action == BgTripEvent.ACTION_USER_ACTIVITY && !onlineConfig.isUserActivityEnabled()) {
            return true;
        }
        if (tripEvent.action == BgTripEvent.ACTION_USER_ACTIVITY_TRANSITION && !onlineConfig.isUserActivityTransitionEnabled()) {
            return true;
        }
        if (tripEvent.action == BgTripEvent.ACTION_NETLOC && !onlineConfig.isNetLocEnabled()) {
            return true;
        }
        if (tripEvent.action == BgTripEvent.ACTION_GEO && !onlineConfig.isGeofenceEnabled()) {
            return true;
        }
        if (tripEvent.action == BgTripEvent.ACTION_BT_AUTO && !onlineConfig.isBtAutoEnabled()) {
            return true;
        }
        if (tripEvent.action == BgTripEvent.ACTION_EXT_LOC && !onlineConfig.isExtLocEnabled()) {
            return true;
        }
        if (tripEvent.action == BgTripEvent.ACTION_WIFI && !onlineConfig.isWifiEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Rebroadcasts activity, transition, geofence, BT auto and dock intents on the local broadcast
     * manager, so other modules receive the same raw data; other actions are not forwarded.
     */
    private void forwardIntent(BgTripEvent tripEvent) {
        if (tripEvent.intent == null) {
            return;
        }
        switch (tripEvent.action) {
            case BgTripEvent.ACTION_USER_ACTIVITY:
            case BgTripEvent.ACTION_USER_ACTIVITY_TRANSITION:
            case BgTripEvent.ACTION_GEO:
            case BgTripEvent.ACTION_BT_AUTO:
            case BgTripEvent.ACTION_DOCK_EVENT:
                env.getLocalBroadcastManager().sendBroadcast(tripEvent.intent);
            default:
        }
    }

    /**
     * Core decision step, run after process has attached whatever location it could find. It first
     * maintains the geofences and request state that must be kept even during a drive, and returns
     * early while a drive is in progress. After that it checks each kind of event for evidence of
     * a trip start and calls launchMainService. Each early return skips every later step, so
     * moving a block changes which events reach the start logic.
     */
    private void updateCurrentLocation(BgTripEvent tripEvent) {
        if (tripEvent.getLocation() != null) {
            // constrain the location
            Location loc = tripEvent.getLocation();
            // Locations pass through the airplane mode checker, which may substitute a different
            // fix. The swap is logged only when accuracy changes by more than 50 or the time by
            // more than 2 minutes, which keeps small adjustments out of the log.
            Location newLoc = AirplaneModeChecker.get(context).constrainLocation(tripEvent.prefsEditor, loc);
            if (!newLoc.equals(loc)) {
                int accDiff = Math.abs((int)(newLoc.acc - loc.acc));
                long epochDiff = Math.abs(newLoc.epoch - loc.epoch);
                if (accDiff > 50
                        || epochDiff > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i(tripEvent.logTag, "updateCurrentLocation " + loc + "->" + newLoc);
                }
            }
            tripEvent.setLocation(newLoc);
        }

        String action = describeAction(tripEvent);

        // Activity results are stored and deduplicated before any filtering, so they are recorded
        // even when later steps return early.
        UserActivity userActivity = null;
        if (tripEvent.action == BgTripEvent.ACTION_USER_ACTIVITY) {
            userActivity = saveUserActivity(tripEvent);
        }

        // filter event according to current feature config
        if (tripEvent.action == BgTripEvent.ACTION_NETLOC && !onlineConfig.isNetLocEnabled()) {
            return; // don't act on netloc events if they aren't enabled
        }

        boolean inDrive = CmtService.isInDrive();

        // The second argument boosts activity recognition during a drive and on restart or
        // bootstrap.
        updateUserActivityRequests(tripEvent, inDrive || tripEvent.isRestart || tripEvent.needsStart);

        // Trip start/stop messages only update the parked geofence and never reach the start
        // logic.
        if (tripEvent.action == BgTripEvent.ACTION_START_STOP) {
            setParkedGeofence(tripEvent);  // we do this even when inDrive
            return;
        }

        // Restart and bootstrap events re-register the parked fence, as do events that find the
        // stored copy missing or marked not created; the reason string records which case applied.
        if (tripEvent.isRestart || tripEvent.needsStart || !hasParkedFence(tripEvent)) {
            recreateParkedGeofence(tripEvent, tripEvent.isRestart || tripEvent.needsStart ? "RESTART/BOOTSTRAP" : "NO_PARKED_FENCE");
        }

        // Restart or bootstrap also resumes an interrupted trip and refreshes the
        // background-restriction notification.
        if (tripEvent.isRestart || tripEvent.needsStart) {
            backgroundRestrictionTracker.resumeInterruptedTrip();
            updateBatteryNotification(tripEvent);
        }

        // forward the intent for other modules to see
        forwardIntent(tripEvent);

        // Except for external location events, every event keeps the Bluetooth scan bootstrapper
        // alive when SVR or reduced wakeup is on.
        if ((tripEvent.isSvrEnabled || tripEvent.isReducedWakeup) && tripEvent.action != BgTripEvent.ACTION_EXT_LOC) {
            btScanBootstrapper.ping();
        }

        // Set only by transition events, and used after the drive-start checks below.
        UserActivityTransition trans = null;
        if (tripEvent.action == BgTripEvent.ACTION_USER_ACTIVITY_TRANSITION) {
            // Read before the new transition is saved, so a duplicate can be detected.
            UserActivityTransition lastTrans = getLastTransition();
            if (tripEvent.intent == null ? false : tripEvent.intent.hasExtra(
                    "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")) {
                // we have received Google UAT
                ActivityTransitionResult r = null;
                {
                    Intent intent = tripEvent.intent;
                    if (intent != null) {
                        if (ActivityTransitionResult.hasResult(intent)) {
                            r = ActivityTransitionResult.extractResult(intent);
                        }
                    }
                }
                if (r == null) {
                    CLog.w(tripEvent.logTag, "Received Google UAT with null result");
                    return;
                }
                // When one result carries several transitions, the one with the greatest uptime
                // wins: uptimes 100 and 250 keep the 250 one, whatever their order in the list.
                for (ActivityTransitionEvent ate : r.getTransitionEvents()) {
                    UserActivityTransition transition =
                            UserActivityTransition.create(ate);
                    if (transition != null) {
                        if (trans == null || trans.uptime < transition.uptime) {
                            trans = transition;
                        } else {
                            CLog.w(TAG, "Ignoring older transition " + transition);
                        }
                    }
                }
            } else { // we've received CMT UAT; extract directly
                // The SDK's own transitions must carry their own extra; without it the event stops
                // here.
                if (!tripEvent.intent.hasExtra("com.talvario.sdk.EXTRA_ACTIVITY_TRANSITION_RESULT")) {
                    CLog.w(tripEvent.logTag, "Received UAT without result");
                    return;
                }
                // The SDK's own transition arrives as a JSON string and is parsed with the shared
                // Gson instance.
                String json = tripEvent.intent.getStringExtra("com.talvario.sdk.EXTRA_ACTIVITY_TRANSITION_RESULT");
                trans = GsonHelper.getGson().fromJson(json,
                        new TypeToken<UserActivityTransition>() {
                        }.getType());
            }
            // A null here comes from a result with no convertible transitions or from JSON that
            // parsed to null.
            if (trans == null) {
                CLog.w(tripEvent.logTag, "Could not extract transition from UAT");
                return;
            }
            // A transition equal to the stored one counts as a redelivery if the stored one is
            // under ten minutes old.
            if (trans.equals(lastTrans) && lastTrans.getAgeInSeconds() < 600) {
                CLog.i(tripEvent.logTag, "Ignoring duplicate UAT " + trans);
                return;
            }

            CLog.i(tripEvent.logTag, "Received UAT " + trans);

            // Order matters: the transition is written and remembered before the stillness
            // detector and evaluator see it, and the device is then marked not still.
            TupleWriter.write(trans);

            setLastTransition(trans);
            stillnessDetector.onUserActivityTransition(trans);
            tripStartEvaluator.setActivityTransition(trans);
            stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);
        }

        // Everything below looks for a trip start, which has no purpose while a drive is already
        // recorded.
        if (inDrive) {
            return;
        }
        // below we attempt to detect trip starts
        updateUserGeofence(tripEvent);

        // The flip runs after the user fence update, so a parked-fence trigger re-arms the parked
        // fence for the opposite crossing.
        flipParkedGeofence(tripEvent);

        // Re-requests network location updates at most about once an hour; see
        // refreshNetLocRequest.
        refreshNetLocRequest(tripEvent);

        if (tripEvent.action == BgTripEvent.ACTION_GEO) {
            tripStartEvaluator.clearPhantomState("GEOEXIT");
        }

        // On restart the receive timestamps are cleared, pending trips are finalized and the
        // service is restarted if needed. These steps come before the drive-start checks, so they
        // happen even when a start is blocked.
        if (tripEvent.isRestart) {
            tripEvent.prefsEditor.putLong("BG_TRIP_UA_RECEIVED_MILLIS", 0);
            tripEvent.prefsEditor.putLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0);

            TripFinalizer.getInstance(context).finalizePending();
            ServiceUtils.restartServiceIfNeeded(tripEvent.logTag, context);
        }

        // Only events whose callback id is zero poke the syncher.
        if (tripEvent.callback.id == 0) {
            syncher.poke(new SyncCallback() {
                @Override
                public void finished(boolean success) {
                    CLog.i(TAG, "poked syncher, success=" + !success);
                }
            });
        }

        // When the service is not running after a restart or bootstrap, it is launched with belief
        // 2 if foreground running is preferred or a fleet user is on duty.
        if ((tripEvent.isRestart || tripEvent.needsStart) && !tripEvent.isServiceRunning) {
            if (env.getConfiguration().isRunningServiceInForegroundPreferred() ||
                    (env.getConfiguration().isFleetUser() && !FleetScheduleManager.get(context).isOffDuty())) {
                Intent startIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
                startIntent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
                tripStartBroadcaster.launch(startIntent);
            }
        }

        // Any recorded non-start reason stops all start detection below; the reasons are still
        // saved to preferences.
        if (!passDriveStartChecks(tripEvent)) {
            return;
        }

        // A lit screen counts as evidence that the device is not still.
        if (stillnessDetector.isStill() && new ScreenState(context).isScreenOn()) {
            stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
        }

        if (tripEvent.action == BgTripEvent.ACTION_GEO) {
            stillnessDetector.setNotStill(StillnessDetector.Trigger.GEOFENCE);
        }

        // Geofence exits of any fence are acted on at most once per
        // MIN_TIME_AFTER_GEOEXIT_FOR_QUICK_FIX. Exits at 0 s and 90 s act only on the first; one
        // at 130 s acts again.
        if (tripEvent.geofenceEvent != null && tripEvent.geofenceEvent.getTransitionType() == 2) {
            if (tripEvent.timeMillis - lastGeoExitMillis > MIN_TIME_AFTER_GEOEXIT_FOR_QUICK_FIX) {
                lastGeoExitMillis = tripEvent.timeMillis;

                CLog.i(tripEvent.logTag, "geoExit " + action);

                tripStartEvaluator.clearPhantomState(action);
                updateUserActivityRequests(tripEvent, true);
                UserActivityTransition transition = getLastTransition();
                // A remembered ENTER transition under ten minutes old launches with belief 0.
                // Otherwise the evaluator decides, using the distance moved since the WiFi event,
                // and only belief 1 launches a GPS burst.
                boolean enteredUsingUA = transition != null;
                if (enteredUsingUA && transition.transitionType == UserActivityTransitionType.ENTER
                        && transition.getAgeInSeconds() < 600) {
                    launchMainService(tripEvent, 0, PhoneOnlyStartReason.GEOFENCE);
                } else {
                    int belief = tripStartEvaluator.detectDriveStartOnGeoexit(tripEvent.logTag, getDistanceFromWiFiLoss(tripEvent));
                    if (belief == 1) {
                        launchMainService(tripEvent, 1, PhoneOnlyStartReason.GEOFENCE);
                    }
                }
            }
        }

        // A null activity means a duplicate or a missing result, and ends processing.
        if (tripEvent.action == BgTripEvent.ACTION_USER_ACTIVITY) {
            if (userActivity == null) {
                return; // discard duplicate or corrupt UA
            }

            int belief = tripStartEvaluator.onUserActivity(tripEvent.logTag, userActivity);
            PhoneOnlySuppressReason suppression = tripStartEvaluator.shouldSuppress();
            if (suppression != null) {
                CLog.i(tripEvent.logTag, "UA: suppress " + suppression + " " + userActivity);
            } else {
                // Beliefs 0 and 1 launch directly. Any other belief gets a second chance if a
                // geofence exit was handled within two minutes: an activity 90 s after the exit is
                // re-evaluated, while one at 150 s is not.
                if (belief == 0 || belief == 1) {
                    launchMainService(tripEvent, belief, PhoneOnlyStartReason.USER_ACTIVITY);
                } else if (tripEvent.timeMillis - lastGeoExitMillis <= MIN_TIME_AFTER_GEOEXIT_FOR_QUICK_FIX) {
                    belief = tripStartEvaluator.detectDriveStartOnGeoexit(tripEvent.logTag, getDistanceFromWiFiLoss(tripEvent));
                    if (belief == 1) {
                        // If the evaluator already has a full window of locations whose speeds
                        // classify as 2, the GPS burst is not launched.
                        if (tripStartEvaluator.hasFullLocationWindow() && tripStartEvaluator.classifyFromSpeeds(tripEvent.logTag) == 2) {
                            CLog.i(tripEvent.logTag, "UA: skipped GPS burst due to existing speed info");
                        } else {
                            launchMainService(tripEvent, 1, PhoneOnlyStartReason.GEOFENCE);
                        }
                    }
                }
            }
        }

        // Transitions older than ten minutes are only logged. A fresh ENTER launches with belief 0
        // unless suppressed; any other fresh transition boosts activity recognition instead.
        if (trans != null) {
            if (trans.getAgeInSeconds() < 600) {
                if (trans.transitionType == UserActivityTransitionType.ENTER) {
                    PhoneOnlySuppressReason suppression = tripStartEvaluator.shouldSuppress();
                    if (suppression != null) {
                        CLog.i(tripEvent.logTag, "UAT: suppress " + suppression + " " + trans);
                    } else {
                        launchMainService(tripEvent, 0, PhoneOnlyStartReason.UA_TRANSITION);
                    }
                } else {
                    updateUserActivityRequests(tripEvent, true);
                }
            } else {
                CLog.i(tripEvent.logTag, "Received UAT " + trans + " (stale)");
            }
        }

        {
            // A Bluetooth car connection launches with belief 0 only when the internal
            // configuration allows it; disconnects are ignored.
            if (tripEvent.action == BgTripEvent.ACTION_BT_AUTO) {
                BtAutoEvent evt = BtAutoEvent.fromIntent(tripEvent.intent);
                if (evt != null && evt.isConnected) {
                    if (env.getInternalConfiguration().isBtAutoEnabled()) {
                        CLog.i(tripEvent.logTag, "BtAuto: connected " + evt.mac);
                        launchMainService(tripEvent, 0, PhoneOnlyStartReason.BT_AUTO);
                    } else {
                        CLog.i(tripEvent.logTag, "BtAuto: connected " + evt.mac + " (skipped)");
                    }
                }
            }

            if (tripEvent.action == BgTripEvent.ACTION_DOCK_EVENT) {
                // A missing dock state reads as -1, which counts as docked but not car, so it
                // never launches.
                int state = tripEvent.intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                boolean isDocked = state != Intent.EXTRA_DOCK_STATE_UNDOCKED;
                boolean isCar = state == Intent.EXTRA_DOCK_STATE_CAR;

                // Docked starts are disabled in reduced wakeup mode.
                boolean isEnabled = !tripEvent.isReducedWakeup
                        && env.getInternalConfiguration().isDockedAutoEnabled();

                CLog.i(tripEvent.logTag, "DockedAuto: isDocked=" + isDocked + " isCar=" + isCar + " isEnabled=" + isEnabled);

                if (isEnabled && isDocked && isCar) {
                    launchMainService(tripEvent, 0, PhoneOnlyStartReason.DOCKED_AUTO);
                }
            }

            if (tripEvent.action == BgTripEvent.ACTION_EXT_LOC) {
                Location loc = tripEvent.getLocation();
                // Only external GPS fixes with a valid speed are fed to the evaluator. Belief 0
                // launches a passive GPS start, while belief 1 only clears phantom state and
                // boosts activity recognition.
                if (loc != null && loc.source == LocationSource.GPS && loc.sp != Location.INVALID_SPEED) {
                    int belief = tripStartEvaluator.onLocation(tripEvent.logTag, loc);
                    if (belief == 0) {
                        launchMainService(tripEvent, 0, PhoneOnlyStartReason.PASSIVE_GPS);
                    } else if (belief == 1) {
                        tripStartEvaluator.clearPhantomState(action);
                        updateUserActivityRequests(tripEvent, true);
                    }
                }
            }

            // WiFi events record the current location as the reference for getDistanceFromWiFiLoss
            // and boost activity recognition to catch a departure.
            if (tripEvent.action == BgTripEvent.ACTION_WIFI) {
                CLog.i(tripEvent.logTag, "WiFi, starting UA burst");
                lastLocation = tripEvent.getLocation();
                tripStartEvaluator.clearPhantomState(action);
                updateUserActivityRequests(tripEvent, true);
            }
        }
    }

    /*
        Records the reasons that prevent a drive start; passes when there are none.
    */
    private boolean passDriveStartChecks(BgTripEvent tripEvent) {
        // An empty list writes "OK" to preferences rather than removing the key.
        List<NonStartReasons> reasons = env.getNonStartReasons();
        updatePreference(tripEvent, "passDriveStartChecks", "BG_TRIP_DETECTOR_FAIL_START_CHECKS_KEY",
                    reasons.size() > 0 ? StringUtils.getString(reasons) : "OK");
        return reasons.isEmpty();
    }

    /**
     * Entry point for each event on the handler thread. It filters disabled and unauthenticated
     * events and validates geofence and network location results. It then picks one location
     * source in order: the passive location extra, the netloc result, the geofence triggering
     * location, and finally the fused provider's last known location. Each branch either ends in
     * updateCurrentLocation or returns without calling it.
     */
    @SuppressLint("MissingPermission")
    private void process(BgTripEvent tripEvent) {
        // Runs before any filtering, so every event triggers an anomaly check.
        anomalyChecker.checkNow("bgtrip");

        if (shouldSkipAction(tripEvent)) {
            return;
        }

        // For logged-out users, all requests and geofences are removed and the cached fence is
        // cleared; non-start reasons are still recorded.
        if (!tripEvent.isAuthenticated) {
            //if we are logged out, reset state and short circuit.
            parkedFence = null;
            removeNetLocUpdates(tripEvent);
            removeUserActivityRequests(tripEvent, "NOAUTH");
            clearGeofences(tripEvent);
            passDriveStartChecks(tripEvent);
            return;
        }

        // External-only detectors need no platform triggers. These are removed on events that need
        // a start, and a Bluetooth scan is requested on restart or bootstrap when SVR or reduced
        // wakeup is on.
        if (tripEvent.isExternalOnly) {
            CLog.di(TAG, "process", "Dropping all manual only requests");
            if (tripEvent.needsStart) {
                removeNetLocUpdates(tripEvent);
                removeUserActivityRequests(tripEvent, "EXTERNAL");
                clearGeofences(tripEvent);
            }

            if ((tripEvent.needsStart || tripEvent.isRestart) && (tripEvent.isSvrEnabled || tripEvent.isReducedWakeup)) {
                btScanBootstrapper.requestScan();
            }

            return;
        }

        // A geofence event with an error or no fences ends processing here; checkGeofenceSuccess
        // has already reset the fence state.
        if (!checkGeofenceSuccess(tripEvent)) {
            return;
        }

        // Also copies the newest netloc fix into the event, so the ACTION_NETLOC branch below sees
        // it.
        if (!checkNetworkLocationAvailability(tripEvent)) {
            return;
        }

        // A passive location takes precedence over every other source and ends processing.
        android.location.Location location = extractPassiveLocation(tripEvent);
        if (location != null) {
            tripEvent.setLocation(new Location(location));
            updateCurrentLocation(tripEvent);
            return;
        }

        // Netloc events without a fix stop here; they never fall through to the last known
        // location query.
        if (tripEvent.action == BgTripEvent.ACTION_NETLOC) {
            if (tripEvent.getLocation() != null) {
                updateCurrentLocation(tripEvent);
            }

            return;
        } else if (tripEvent.action == BgTripEvent.ACTION_GEO) {
            // Geofence events with a triggering location record it as a netloc tuple and stop.
            // Those without one fall through to the last known location query.
            if (tripEvent.geofenceEvent != null && tripEvent.geofenceEvent.event != null && tripEvent.geofenceEvent.event.getTriggeringLocation() != null) {
                android.location.Location loc = tripEvent.geofenceEvent.event.getTriggeringLocation();
                if (loc != null) {
                    Location locTuple = new Location(loc, LocationSource.NETLOC);
                    TupleWriter.write(locTuple);
                    tripEvent.setLocation(locTuple);
                    updateCurrentLocation(tripEvent);
                }
                return;
            }
        }

        // Without minimal netloc permission, the event is processed with whatever location it
        // already has, possibly none.
        if (PermissionUtils.hasMinimalNetLocPermission(context)) {
            // query the last known location before processing the event
            try {
                // The handler thread blocks up to 10 seconds for the task. On timeout, processing
                // continues without that location, and a late result can still set one through the
                // synchronized setter.
                final CountDownLatch latch = new CountDownLatch(1);
                Context c = this.context;
                LocationServices.getFusedLocationProviderClient(c).getLastLocation().addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                    @Override
                    public void onComplete(Task<android.location.Location> task) {
                        try {
                            if (task.isSuccessful()) {
                                android.location.Location loc = task.getResult();
                                if (loc != null) {
                                    tripEvent.setLocation(new Location(loc, LocationSource.NETLOC));
                                } else {
                                    CLog.w(tripEvent.logTag, "onComplete: null location");
                                }
                            } else {
                                CLog.e(tripEvent.logTag, "process failed to get location", task.getException());
                            }
                        } catch (Exception e) {
                            CLog.e(TAG, "getLastLocation", e);
                        } finally {
                            latch.countDown();
                        }
                    }
                });

                latch.await(10, TimeUnit.SECONDS);

                // Runs even when the wait timed out or the query failed.
                updateCurrentLocation(tripEvent);
            } catch (Exception e) {
                CLog.e(tripEvent.logTag, "process", e);
            }
        } else {
            updateCurrentLocation(tripEvent);
        }
    }

    /**
     * Returns the parsed activity, or null when the intent has no recognition result or repeats
     * lastActivity. A new activity is written as a tuple, clears stillness when its still
     * confidence is under 95, and stamps its receive time in elapsed realtime.
     */
    private UserActivity saveUserActivity(BgTripEvent tripEvent) {
        UserActivity ua;
        if (ActivityRecognitionResult.hasResult(tripEvent.intent)) {
            ua = UserActivity.create(ActivityRecognitionResult.extractResult(tripEvent.intent));
            if (ua.isDuplicate(lastActivity)) {
                return null;
            }
            saveActivity(ua);
            if (ua.isStillConfidence < 95 && stillnessDetector.isStill()) {
                stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);
            }
            lastActivity = ua;
            tripEvent.prefsEditor.putLong("BG_TRIP_UA_RECEIVED_MILLIS", tripEvent.elapsedRealtimeMillis);
            return ua;
        } else {
            ua = null;
            CLog.w(tripEvent.logTag, "saveUserActivity: no content");
        }
        return ua;
    }

    /**
     * Handles a trip start/stop message; messages at HIGH recording level are ignored. A real trip
     * end places a new parked fence at the end location, armed for exit. A phantom trip end only
     * adds a user fence when at least PARKED_FENCE_MIN_REGION from the parked fence: 600 away sets
     * one, 300 away does not.
     */
    private void setParkedGeofence(BgTripEvent tripEvent) {
        if (!checkPrerequisites(tripEvent, "setParkedGeofence")) {
            return;
        }

        // Only ACTION_START_STOP events reach this method, and their intent is read for this
        // parcelable.
        StartStopTuple startStopMsg = tripEvent.intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
        if (startStopMsg.level == RecordingLevel.HIGH) {
            return;
        }

        Location loc = tripEvent.getLocation();
        if (loc == null) {
            CLog.w(tripEvent.logTag, "setParkedGeofence: trip end, but no location");
            return;
        }
        if (!startStopMsg.phantom) {
            // A real trip end also replaces the cached parked fence, which later user-fence checks
            // measure against.
            parkedFence = new LatLngFence(loc.lat, loc.lon, loc.acc, "PARKED_FENCE");
            createGeofence(tripEvent, parkedFence, 2, "TRIP_STOP");
        } else {
            // phantom trip: only set a user geofence when far enough from the parked fence
            if (parkedFence != null && parkedFence.distanceTo(loc) >= PARKED_FENCE_MIN_REGION) {
                CLog.i(tripEvent.logTag, "setParkedGeofence: setting user geofence at end of phantom trip");
                createUserGeofence(tripEvent, loc, "TRIP_STOP");
            } else {
                CLog.i(tripEvent.logTag, "setParkedGeofence: skipping user geofence at end of phantom trip");
            }
        }
    }

    /**
     * lastNetLocMillis is refreshed both by successful requests and by received fixes, so no new
     * request is made while fixes keep arriving within an hour. After a removal it is zero, so the
     * next event requests again.
     */
    private void refreshNetLocRequest(BgTripEvent tripEvent) {
        if (tripEvent.timeMillis - lastNetLocMillis < AlarmManager.INTERVAL_HOUR) {
            return;
        }

        requestOrRemoveLocationUpdates(tripEvent, true);
    }

    /**
     * Forced removal path; requestOrRemoveLocationUpdates decides whether anything is sent.
     */
    private void removeNetLocUpdates(BgTripEvent tripEvent) {
        requestOrRemoveLocationUpdates(tripEvent, false);
    }

    /**
     * Keeps a user geofence around the latest location, so leaving that spot produces an exit
     * event. It is skipped near the parked fence and recreated on restart or when none is stored.
     * It is re-centered after a user fence fires, refreshed while the user is still inside it, and
     * moved once the user has left it.
     */
    private void updateUserGeofence(BgTripEvent tripEvent) {
        // Do not update the user geofence without a location or when we are
        // within a certain distance from the parked fence.
        Location location = tripEvent.getLocation();
        if (location == null) {
            CLog.di(tripEvent.logTag, "updateUserGeofence", "no location or not enabled");
            return;
        }

        if (!checkPrerequisites(tripEvent, "updateUserGeofence")) {
            return;
        }

        // Closer than PARKED_FENCE_MIN_REGION to the parked fence, the parked fence alone covers
        // departures.
        if (parkedFence != null && parkedFence.distanceTo(location) < PARKED_FENCE_MIN_REGION) {
            CLog.di(tripEvent.logTag, "updateUserGeofence", "Too close to parked geofence");
            return;
        }

        // The stored user fence is the reference for the inside and outside tests below.
        LatLngFence lastFence = Sp.load("USER_FENCE", LatLngFence.class, tripEvent.logTag);
        // Geofence registrations do not survive a reboot, so a restart always registers a fresh
        // user fence.
        if (lastFence == null || tripEvent.isRestart) {
            createUserGeofence(tripEvent, location, "NEW");
            return;
        }

        // An error-free geofence event that did not involve the parked fence means the user fence
        // fired, so it is re-centered here.
        if (tripEvent.geofenceEvent != null && !tripEvent.geofenceEvent.hasError() && !tripEvent.geofenceEvent.isParkedTriggered()) {
            CLog.di(tripEvent.logTag, "updateUserGeofence", "Reset after exit");
            createUserGeofence(tripEvent, location, "EXIT");
            return;
        }

        // Uses the platform's distance calculation in meters, the same unit as the fence radius.
        float distance[] = new float[1];
        android.location.Location.distanceBetween(location.lat, location.lon, lastFence.lat, lastFence.lon, distance);
        // Inside the radius, a fix more than 1 more accurate than the stored fence replaces it:
        // accuracy 30 against a fence of 40 replaces it, while 39.5 only re-saves the old fence.
        if (distance[0] < geofenceRadiusMeters) {
            //if the geofence exists but has a wider range than the current location, update it
            if (tripEvent.getLocation().acc < lastFence.accuracy - 1) {
                CLog.di(tripEvent.logTag, "updateUserGeofence", "replacing existing geofence " + lastFence + " with " + location);
                createUserGeofence(tripEvent, location, "UPDATE");
            } else {
                CLog.di(tripEvent.logTag, "updateUserGeofence", "update clock existing geofence");
                // save the fence again with a fresh timestamp
                Sp.save(tripEvent.prefsEditor, "USER_FENCE",
                        new LatLngFence(lastFence.lat, lastFence.lon, lastFence.accuracy, "USER_FENCE"),
                        LatLngFence.class, tripEvent.logTag);
            }
            return;
        }

        // special logic to avoid setting poor quality fences unless there is no good alternative
        if (location.acc > 250
                && lastFence.accuracy < 150
                && (Clock.now() - lastFence.ts < TimeUnit.MINUTES.toMillis(30) || distance[0] < location.acc)
                ) {
            // Reached when a poor fix (over 250) would replace a good fence (under 150) that is
            // under 30 minutes old or lies within the fix's accuracy. A 400 fix 300 away from a
            // fence of 50 is ignored at any age, while a fix 600 away replaces a fence older than
            // 30 minutes.
            CLog.di(tripEvent.logTag, "updateUserGeofence", "ignoring " + location + " with fence " + lastFence);
            return;
        }

        CLog.di(tripEvent.logTag, "updateUserGeofence", "exit: lastFence=" + lastFence + " distance=" + distance[0] + " acc=" + location.acc);
        // Being farther than the radius from the fence re-centers it and clears phantom state.
        createUserGeofence(tripEvent, location, "EXIT");

        // the user is now in a new location, so phantom state is cleared
        tripStartEvaluator.clearPhantomState("LOCATION");
    }

    /**
     * Removes every geofence registered with this class's PendingIntent, and deletes the stored
     * fences only when removal succeeds. It waits up to 10 seconds; after a timeout the stored
     * fences stay in place.
     */
    private void clearGeofences(BgTripEvent tripEvent) {
        final CountDownLatch latch = new CountDownLatch(1);
        Context c = this.context;
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(c);
        PendingIntent pendingIntent = getGeofencePendingIntent(this.context);
        geofencingClient.removeGeofences(pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i(tripEvent.logTag, "clearGeofences success");
                    Sp.deleteSharedPreference(tripEvent.prefsEditor, "USER_FENCE", tripEvent.logTag);
                    Sp.deleteSharedPreference(tripEvent.prefsEditor, "PARKED_FENCE", tripEvent.logTag);
                } else {
                    CLog.e(tripEvent.logTag, "clearGeofences", task.getException());
                }
                latch.countDown();
            }
        });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripEvent.logTag, "clearGeofences", e);
        }
    }

    // requests user activity updates at an interval depending on the trip state, or removes them
    private void updateUserActivityRequests(final BgTripEvent tripEvent, boolean inDrive) {
        // The inDrive flag here means "boost" and is passed as true for drives, restarts, geofence
        // exits and similar triggers. Without a boost, refreshes are throttled to one per five
        // minutes, except for start/stop events or when the feature is disabled.
        boolean enabled = onlineConfig.isUserActivityEnabled();
        if (!inDrive && tripEvent.timeMillis - lastUserActivityUpdateMillis < UA_UPDATE_INTERVAL_MILLIS
                && tripEvent.action != BgTripEvent.ACTION_START_STOP && enabled) {
            return;
        }

        boolean hasPermissions = PermissionUtils.hasUserActivityPermissions(context);
        CLog.di(TAG, "updateUserActivityRequests", "hasUserActivityPermissions=" + hasPermissions);
        if (!hasPermissions) {
            // Marks the status as unknown and stamps the time, so without permission the check
            // reruns at most every five minutes unless boosted.
            userActivityIntervalMillis = -1;  // most recent status is no longer valid
            lastUserActivityUpdateMillis = tripEvent.timeMillis;
            return;
        }

        // The interval is 60 s when boosted or an ENTER transition is remembered, and -1 (remove)
        // otherwise. 10 s overrides both whenever the service is in a drive, and a disabled
        // feature forces -1.
        long intervalMillis = inDrive || isEnteringTransition() ? DEFAULT_CLOCK_INTERVAL_MILLIS : -1;
        if (CmtService.isInDrive()) {
            intervalMillis = E5_CLOCK_INTERVAL_MILLIS;
        }

        if (!enabled) {
            intervalMillis = -1;
        }

        // Nothing is sent when the interval is unchanged. A stored 0 from a failed call never
        // matches a computed interval, so the next evaluation retries.
        if (intervalMillis != userActivityIntervalMillis) {
            lastUserActivityUpdateMillis = tripEvent.timeMillis;

            if (intervalMillis > 0) {

                Intent intent = buildReceiverIntent(context, "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                final CountDownLatch latch = new CountDownLatch(1);

                Context c = this.context;
                ActivityRecognitionClient activityClient = ActivityRecognition.getClient(c);
                final long interval = intervalMillis;
                activityClient.requestActivityUpdates(intervalMillis,
                        pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            CLog.i(tripEvent.logTag, "updateUserActivityRequests: " + userActivityIntervalMillis + "->" + interval);
                            userActivityIntervalMillis = interval;
                        } else {
                            CLog.e(tripEvent.logTag, "updateUserActivityRequests: " + userActivityIntervalMillis + "->" + interval, task.getException());
                            userActivityIntervalMillis = 0;
                        }
                        latch.countDown();
                    }
                });

                try {
                    // Waits up to 10 seconds. On timeout the stored interval keeps its old value
                    // until the listener runs.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    CLog.e(tripEvent.logTag, "updateUserActivityRequests", e);
                }
            } else {
                removeUserActivityRequests(tripEvent, "idle");
            }
        }
    }

    /**
     * Without permission there is nothing to remove, and the stored interval is left as it is. On
     * success the interval becomes -1; on failure it becomes 0, so the next update tries again.
     */
    private void removeUserActivityRequests(final BgTripEvent tripEvent, final String reason) {
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        Intent intent = buildReceiverIntent(context, "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Context c = this.context;
        ActivityRecognitionClient activityClient = ActivityRecognition.getClient(c);
        activityClient.removeActivityUpdates(pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i(tripEvent.logTag, "removeUserActivityRequests: removed because " + reason);
                    userActivityIntervalMillis = -1;
                    lastUserActivityUpdateMillis = tripEvent.timeMillis;
                } else {
                    CLog.e(tripEvent.logTag, "removeUserActivityRequests", task.getException());
                    userActivityIntervalMillis = 0;
                }
                latch.countDown();
            }
        });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripEvent.logTag, "removeUserActivityRequests", e);
        }
    }

    /**
     * Shared by addGeofences and removeGeofences, so removal targets the fences this class
     * registered.
     */
    private PendingIntent getGeofencePendingIntent(Context context) {
        Intent intent = buildReceiverIntent(context, "com.talvario.bgtripdetector.action.ACTION_GEOFENCE");

        // Unlike the other receiver intents, this one uses FLAG_UPDATE_CURRENT, so an existing
        // PendingIntent is updated rather than cancelled.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Lazily builds the shared instance from the application context with the default
     * collaborators. It is synchronized, so concurrent first calls build only one instance.
     */
    public synchronized static BgTripDetector getInstance(Context c) {
        if (instance == null) {
            DefaultCoreEnv env = new DefaultCoreEnv(c.getApplicationContext());
            instance = new BgTripDetector(env, OnlineConfig.get(c), ConnectionManager.get(c),
                        PhoneOnlyStartDetector.getInstance(c),
                        AnomalyChecker.get(c), StillnessDetector.get(c),
                        BtScanBootstraper.get(c),
                        InterruptedTripManager.getInstance(c),
                        ServiceNotifier.get(c), ServiceManager.getInstance(c), Syncher.get(c)
                );
        }
        return instance;


    }

    /**
     * Background location requires netloc to be usable and, from Android Q onward, the background
     * location permission.
     */
    public boolean canUseBackgroundLocation() {
        if (! PermissionUtils.canNetLocBeUsed(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(
                        context, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Returns false for a geofence event that has an error or no triggering fences; non-geofence
     * events always pass. On failure the user fence is deleted, the parked fence is stored as not
     * created so a later event recreates it, and geofencing is reported as disabled.
     */
    private boolean checkGeofenceSuccess(BgTripEvent tripEvent) {
        boolean isSuccess = true;
        if (tripEvent.geofenceEvent != null) {
            if (tripEvent.geofenceEvent.hasError()) {
                isSuccess = false;
                CLog.i(tripEvent.logTag, "checkGeofenceSuccess", "geofence, error code=" + tripEvent.geofenceEvent.getErrorCode());
            } else if (tripEvent.geofenceEvent.fenceCount != 0) {
                isSuccess = true;
                CLog.i(tripEvent.logTag, "checkGeofenceSuccess", "received geofence without error");
            } else {
                isSuccess = false;
                CLog.w(tripEvent.logTag, "checkGeofenceSuccess: received geofence event containing no fences and no error");
            }
        }

        if (!isSuccess) {
            Sp.deleteSharedPreference(tripEvent.prefsEditor, "USER_FENCE", tripEvent.logTag);
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, tripEvent.logTag);
            if (parkedFence != null) {
                parkedFence.setCreated(false);
                Sp.save(tripEvent.prefsEditor, parkedFence.name, parkedFence, LatLngFence.class, tripEvent.logTag);
            }
            // This false also makes checkPrerequisites block fence creation. The block lasts until
            // an event with needsStart set, or a successful parked-fence flip, reports geofencing
            // as enabled again.
            onGeofencingEnabledChange(tripEvent, false);
        }
        return isSuccess;
    }

    /**
     * Wraps the intent in an event and queues it on the handler thread, creating the thread on
     * first use. An event whose action already waits in the queue is dropped and its callback
     * completed at once, so a burst of the same trigger is processed once.
     */
    public void handleIntent(Intent intent, CompletionCallback cb) {
        BgTripEvent tripEvent = new BgTripEvent(intent, cb);
        synchronized (this) {
            if (handler == null) {
                HandlerThread h = new HandlerThread(TAG);
                h.start();
                handler = new BgTripDetector.EventHandler(h.getLooper());
            }
            if (handler.hasMessages(tripEvent.action)) {
                CLog.w(TAG, "Dropping duplicate " + tripEvent);
                cb.done();
            } else {
                Message msg = Message.obtain();
                msg.what = tripEvent.action;
                msg.obj = tripEvent;
                // The action code doubles as the message's what, which is the value hasMessages
                // checks.
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Requests balanced-power location updates to this class's receiver, or removes them. A
     * request is turned into a removal when netloc is disabled in the online config. The method
     * waits up to 10 seconds for the task.
     */
    private void requestOrRemoveLocationUpdates(final BgTripEvent tripEvent, boolean request) {
        // Without usable netloc, neither a request nor a removal is sent, and lastNetLocMillis is
        // zeroed so a later refresh requests again.
        if (! PermissionUtils.canNetLocBeUsed(context)) {
            logIfChanged(tripEvent, "requestOrRemoveLocationUpdates", "not enabled or missing required permissions");
            lastNetLocMillis = 0;
            return;
        }
        if (!onlineConfig.isNetLocEnabled() && request) {
            logIfChanged(tripEvent, "requestOrRemoveLocationUpdates",  "Disabled via online config");
            // remove the updates instead
            request = false;
        }

        Intent intent = buildReceiverIntent(context, "com.talvario.bgtripdetector.action.ACTION_NETLOC");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Stamped before the outcome is known, for both requests and removals.
        lastNetLocRequestMillis = tripEvent.timeMillis;

        final CountDownLatch updateLatch = new CountDownLatch(1);

        Context c ;
        FusedLocationProviderClient fusedClient;
        if (request) {
            c = this.context;
            fusedClient = LocationServices.getFusedLocationProviderClient(c);

            // Updates come roughly every 15 minutes, no more often than once a minute, and only
            // after moving at least 150 m.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setFastestInterval(DateUtils.MINUTE_IN_MILLIS);
            locationRequest.setSmallestDisplacement(150);  // meters
            locationRequest.setInterval(15 * DateUtils.MINUTE_IN_MILLIS);

            fusedClient.requestLocationUpdates(locationRequest, pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Success stamps the time, so refreshNetLocRequest waits an hour before
                        // requesting again.
                        lastNetLocMillis = tripEvent.timeMillis;
                        logIfChanged(tripEvent, "requestOrRemoveLocationUpdates",  "started");
                    } else {
                        CLog.e(tripEvent.logTag, "requestOrRemoveLocationUpdates", task.getException());
                    }
                    updateLatch.countDown();
                }
            });
        } else {
            // stop all requests active now
            c = this.context;
            fusedClient = LocationServices.getFusedLocationProviderClient(c);
            fusedClient.removeLocationUpdates(pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        logIfChanged(tripEvent, "requestOrRemoveLocationUpdates",  "stopped");
                        // A successful removal zeroes the stamp, so the next refresh requests
                        // updates again.
                        lastNetLocMillis = 0;
                    } else {
                        CLog.e(tripEvent.logTag, "requestOrRemoveLocationUpdates: stop failed", task.getException());
                    }
                    updateLatch.countDown();
                }
            });
        }

        try {
            // On timeout the method returns before the listener has updated lastNetLocMillis.
            updateLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripEvent.logTag, "requestOrRemoveLocationUpdates", e);
        }
    }

    /**
     * Broadcasts a trip start with the given belief. Belief 1 is treated as a GPS burst and
     * throttled; any other belief cancels a pending burst. In reduced wakeup mode a Bluetooth scan
     * is requested, belief 0 is raised to 1, and only BT auto starts go on.
     */
    private void launchMainService(BgTripEvent tripEvent, int belief, PhoneOnlyStartReason startReason) {
        if (tripEvent.isReducedWakeup) {
            btScanBootstrapper.requestScan();

            if (belief == 0) {
                belief = 1;
            }
        }

        if (tripEvent.isReducedWakeup && !startReason.equals(PhoneOnlyStartReason.BT_AUTO)) {
            CLog.di(tripEvent.logTag, "launchMainService", "(skipped in reduced wakeup + tag mode), already running=" + tripEvent.isServiceRunning);
            return;
        }

        // Activity recognition is boosted before the start is broadcast.
        updateUserActivityRequests(tripEvent, true);

        long minTime = env.getInternalConfiguration().getGpsBurstTimeoutMillis();
        long maxTime = env.getInternalConfiguration().getGpsBurstWindowMillis();

        // Worked example with a 120 s timeout: a burst at t=0 sets next to 60 s. A belief-1 event
        // at 30 s comes before next, so the burst is extended and next becomes 90 s. One at 100 s
        // falls in [90 s, 210 s] and is rejected; one at 215 s starts a new burst.
        if (belief == 1) {
            long expiry = nextGpsBurstMillis + minTime;
            if (tripEvent.timeMillis >= nextGpsBurstMillis && tripEvent.timeMillis <= expiry) {
                CLog.i(tripEvent.logTag, "launchMainService", "rejecting GPS burst because we did one too recently");
                return;
            } else if (tripEvent.timeMillis > expiry) {
                CLog.di(TAG, "launchMainService", "GPS burst, already running=" + tripEvent.isServiceRunning);
                lastGpsBurstMillis = tripEvent.timeMillis;
                tripStartEvaluator.reset(tripEvent.logTag, "gps_burst");
            } else {
                CLog.di(TAG, "launchMainService", "extending GPS burst, already running=" + tripEvent.isServiceRunning);
            }
            nextGpsBurstMillis = tripEvent.timeMillis + 60000L;
        } else {
            // A non-burst launch clears the pending burst, so the next belief-1 event counts as a
            // new burst.
            nextGpsBurstMillis = 0;
            CLog.di(tripEvent.logTag, "launchMainService", "trip, already running=" + tripEvent.isServiceRunning);
        }

        // A passive GPS start within the burst window after a burst began is reported as a GPS
        // burst start instead.
        if (startReason == PhoneOnlyStartReason.PASSIVE_GPS && tripEvent.timeMillis - lastGpsBurstMillis < maxTime) { // just started burst
            startReason = PhoneOnlyStartReason.GPS_BURST;
        }
        // Clearing lastGpsBurstMillis keeps later passive GPS starts from being relabeled.
        if (belief != 1) {
            lastGpsBurstMillis = 0;
        }

        // The evaluator is reset on every launch that gets this far, so its evidence is not reused
        // for the next decision.
        tripStartEvaluator.reset(tripEvent.logTag, "launch");

        Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", belief);
        if (startReason != null) {
            intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON", startReason);
        }
        tripStartBroadcaster.launch(intent);
    }

    /**
     * For netloc events, stores the newest fix from the location result on the event and as a
     * tuple. It reports location as unavailable only when no fix arrived and the availability
     * extra says locations are unavailable. It also zeroes lastNetLocMillis when location is
     * disabled, and for events that need a start it reports the geofencing state from the
     * background location check.
     */
    private boolean checkNetworkLocationAvailability(BgTripEvent tripEvent) {
        boolean isAvailable = true;

        if (tripEvent.action == BgTripEvent.ACTION_NETLOC) {
            boolean hasLocationAvailability = tripEvent.intent == null ? false
                    : tripEvent.intent.hasExtra("com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY");

            LocationAvailability la = null;
            if (hasLocationAvailability) {
                la = (LocationAvailability) tripEvent.intent.getExtras()
                        .getParcelable("com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY");
            }
            LocationResult lr = tripEvent.intent == null
                    || !tripEvent.intent.hasExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT") ? null
                    : (LocationResult) tripEvent.intent.getExtras()
                            .getParcelable("com.google.android.gms.location.EXTRA_LOCATION_RESULT");
            // The result may hold several fixes; the last one in the list is taken.
            android.location.Location loc = lr == null || lr.getLocations().size() == 0 ? null : lr.getLocations().get(lr.getLocations().size() - 1);
            if (loc != null) {
                tripEvent.prefsEditor.putLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", tripEvent.elapsedRealtimeMillis);

                // A received fix also counts as netloc activity, which postpones the hourly
                // re-request.
                lastNetLocMillis = tripEvent.timeMillis;
                Location locTuple = new Location(loc, LocationSource.NETLOC);
                TupleWriter.write(locTuple);
                tripEvent.setLocation(locTuple);
            } else if (la != null && !la.isLocationAvailable()) {
                // status codes of 1000 and above mean unavailable
                isAvailable = false;
            }
        }

        boolean locationEnabled = PermissionUtils.isNetLocEnabled(context);

        if (!isAvailable) {
            // Age in seconds of the last request or removal, or -1 if none was made. Activity
            // recognition is boosted only when this age exceeds 10 and location is on, so
            // unavailability right after a request does not trigger a boost.
            long lastAge = lastNetLocRequestMillis > 0 ? (tripEvent.timeMillis - lastNetLocRequestMillis) / 1000 : -1;
            CLog.i(tripEvent.logTag, "checkNetworkLocationAvailability: unavailable. requested/removed " +
                    lastAge + "s ago, isEnabled=" + locationEnabled);
            if (lastAge > 10 && locationEnabled) {
                updateUserActivityRequests(tripEvent, true);
            }
        }

        // With location off the stamp is zeroed, so the first refresh after location returns
        // requests updates.
        if (!locationEnabled) {
            lastNetLocMillis = 0;
            CLog.i(tripEvent.logTag, "checkNetworkLocationAvailability", "netloc not enabled");
        } else if (tripEvent.needsStart) {
            // Resets the tri-state geofencing flag from current permissions, which can lift the
            // block set after a failed geofence.
            onGeofencingEnabledChange(tripEvent, canUseBackgroundLocation());
        }

        return isAvailable;
    }

    /**
     * User fences always fire on exit; the location is also handed to the connection manager.
     */
    private void createUserGeofence(BgTripEvent tripEvent, Location loc, String reason) {
        createGeofence(tripEvent, new LatLngFence(loc.lat, loc.lon, loc.acc, "USER_FENCE"), 2, reason);
        connectionManager.setLastLocation(loc);
    }

    /**
     * Registers one circular, never-expiring geofence under the fence's name, so it replaces an
     * earlier fence with the same id. The parameter holds whichever fence is being set, user or
     * parked. On success the fence is stored as created. The outcome is reported through
     * onGeofencingEnabledChange, and a 10 second timeout counts as a failure.
     */
    private void createGeofence(BgTripEvent tripEvent, final LatLngFence parkedFence, int type, String reason) {
        // With location disabled, nothing is registered and the geofencing state is not reported.
        if (!PermissionUtils.isLocationEnabled(context)) {
            logIfChanged(tripEvent, "createGeofence", "location not enabled");
            return;
        }

        // The distance from the event's location, or -1 without one, is only logged.
        float distance = tripEvent.getLocation() != null ? parkedFence.distanceTo(tripEvent.getLocation()) : -1;
        String msg = "createGeofence " + reason + " geofence " + parkedFence + " distance=" + distance;
        CLog.i(tripEvent.logTag, msg);
        DebugUtils.toast(context, tripEvent.logTag, msg, false);

        String requestId = parkedFence.name;
        double lat = parkedFence.lat;
        double lon = parkedFence.lon;
        float radius = geofenceRadiusMeters;
        // Five minutes of notification responsiveness lets the platform deliver fence alerts late
        // in exchange for lower power use.
        int responsivenessMillis = (int) TimeUnit.MINUTES.toMillis(5);
        // circular region that never expires, without loitering delay
        Geofence geo = new Geofence.Builder()
                .setRequestId(requestId)
                .setTransitionTypes(type)
                .setCircularRegion(lat, lon, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setNotificationResponsiveness(responsivenessMillis)
                .build();
        // initial trigger: enter and dwell
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(5)
                .addGeofence(geo)
                .build();

        final CountDownLatch latch = new CountDownLatch(1);

        // Reset before the call, so a failed or timed-out request reports false.
        geofenceAdded = false;

        Context c = this.context;
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(c);
        PendingIntent pendingIntent = getGeofencePendingIntent(this.context);
        geofencingClient.addGeofences(request, pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    parkedFence.setCreated(true);
                    Sp.save(tripEvent.prefsEditor, parkedFence.name, parkedFence, LatLngFence.class, tripEvent.logTag);
                    geofenceAdded = true;
                } else {
                    Exception e = task.getException();
                    // API exceptions are logged only for the three listed status codes, and other
                    // API failures are not logged; errors that are not API exceptions are logged
                    // in full.
                    if (e != null && e instanceof ApiException) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        if (statusCode == 1000
                                || statusCode == 1001
                                || statusCode == 1002) {
                            CLog.w(tripEvent.logTag, "createGeofence: failure code=" + statusCode);
                        }
                    } else {
                        CLog.e(tripEvent.logTag, "createGeofence", e);
                    }
                }
                latch.countDown();
            }
        });

        try {
            // On timeout, geofenceAdded is still false unless the listener has already run.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripEvent.logTag, "createGeofence " + e.getMessage());
        }

        onGeofencingEnabledChange(tripEvent, geofenceAdded);
    }

    /**
     * True only when the remembered transition is an ENTER; setLastTransition ensures every
     * non-null stored value is one.
     */
    public synchronized boolean isEnteringTransition() {
        if (lastTransition == null) {
            return false;
        }
        return lastTransition.transitionType == UserActivityTransitionType.ENTER;
    }

    /**
     * Records a device event only when the state changes or is first reported, so repeated
     * successes or failures produce one event.
     */
    private void onGeofencingEnabledChange(final BgTripEvent tripEvent, boolean isAdded) {
        if (geofencingEnabled == null || isAdded != geofencingEnabled) {
            CLog.i(tripEvent.logTag, "onGeofencingEnabledChange", geofencingEnabled + "->" + isAdded);
            env.getEventsManager().record(isAdded ? DeviceEvent.GEOFENCING_ENABLED : DeviceEvent.GEOFENCING_DISABLED);
            geofencingEnabled = isAdded;
        }
    }

    /**
     * Re-registers the parked fence, loading it from preferences when needed. A location outside
     * the radius arms it for enter, a location inside arms it for exit: a stored fence 200 away is
     * armed for enter, since 200 exceeds 125. With no stored fence but a location, a new parked
     * fence is created there.
     */
    private void recreateParkedGeofence(BgTripEvent tripEvent, String reason) {
        if (!checkPrerequisites(tripEvent, "recreateParkedGeofence")) {
            return;
        }
        if (parkedFence == null) {
            parkedFence = Sp.load("PARKED_FENCE", LatLngFence.class, tripEvent.logTag);
        }
        Location location = tripEvent.getLocation();
        if (parkedFence != null) {
            // 1 = enter when we are already outside the fence, else 2 = exit
            int type = location != null && parkedFence.distanceTo(location) > geofenceRadiusMeters ? 1 : 2;
            createGeofence(tripEvent, parkedFence, type, reason);
        } else if (location != null) {
            parkedFence = new LatLngFence(location.lat, location.lon, location.acc, "PARKED_FENCE");
            createGeofence(tripEvent, parkedFence, 2, "INIT");
        }
    }

    /**
     * Geofences are set only when they are enabled online, background location is usable, and
     * geofencing has not been reported disabled; an unknown state passes.
     */
    private boolean checkPrerequisites(BgTripEvent tripEvent, String source) {
        if (!onlineConfig.isGeofenceEnabled()) {
            CLog.di(tripEvent.logTag, source, "disabled via online config");
            return false;
        }

        if (!canUseBackgroundLocation()) {
            CLog.di(tripEvent.logTag, source, "netloc not enabled or missing required permissions");
            return false;
        }

        if (geofencingEnabled != null && !geofencingEnabled) {
            CLog.di(tripEvent.logTag, source, "geofence not enabled");
            return false;
        }
        return true;
    }

    /**
     * Shows the background-restriction notification once when the app is restricted outside power
     * save. It removes it once the restriction ends or power save is on, and an unknown state
     * changes nothing.
     */
    private void updateBatteryNotification(final BgTripEvent tripEvent) {
        Boolean is_restricted = BatteryOptimizationUtils.isBackgroundRestricted(context);
        if (is_restricted == null) {
            // we do not know, do nothing
        } else if (is_restricted && !BatteryOptimizationUtils.isInPowerSave(context)) {
            if (!backgroundRestrictedNotified) {
                CLog.i(tripEvent.logTag, "Notifying user background restricted");
                serviceNotifier.show(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
                backgroundRestrictedNotified = true;
            }
        } else {
            if (backgroundRestrictedNotified) {
                serviceNotifier.remove(ServiceNotificationType.BACKGROUND_RESTRICTED);
                backgroundRestrictedNotified = false;
            }
        }
    }

    /**
     * Null activities are not written.
     */
    private void saveActivity(UserActivity activity) {
        if (activity != null) {
            TupleWriter.write(activity);
        }
    }

    /**
     * Processes events one at a time on the looper thread. After process returns, including
     * through an early return, the event's preference edits are applied together and the caller's
     * callback completes.
     */
    public class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            BgTripEvent tripEvent = (BgTripEvent)msg.obj;
            process(tripEvent);
            tripEvent.prefsEditor.apply();
            tripEvent.callback.done();
        }
    }

    /**
     * Writes the value under the key only when it differs from the stored one or on restart, and
     * logs the change; a null value removes a stored key. It reads committed preferences, so edits
     * still pending in this event's editor are not seen.
     */
    private void updatePreference(BgTripEvent tripEvent, String description, String key, String value) {
        String oldValue = env.getSp().getString(key, null);
        if (value == null) {
            if (oldValue != null || tripEvent.isRestart) {
                CLog.i(tripEvent.logTag, description + " " + oldValue + "->OK");
                tripEvent.prefsEditor.remove(key);
            }
        } else if (oldValue == null || !value.equals(oldValue) || tripEvent.isRestart) {
            CLog.w(tripEvent.logTag, description + " " + (oldValue == null ? "OK" : oldValue) + "->" + value);
            tripEvent.prefsEditor.putString(key, value);
        }
    }

    /**
     * Logs a message only when it differs from the last one logged under the same function name.
     */
    private void logIfChanged(BgTripEvent tripEvent, String functionName, String userMessage) {
        if (!userMessage.equals(lastLoggedValues.get(functionName))) {
            lastLoggedValues.put(functionName, userMessage);
            CLog.i(tripEvent.logTag, functionName + ": " + userMessage);
        }
    }

    /**
     * Builds an explicit intent to the receiver, so each action identifies which platform callback
     * fired.
     */
    private Intent buildReceiverIntent(Context c, String action) {
        Intent receiverIntent = new Intent(c, BgTripReceiver.class);
        receiverIntent.setAction(action);

        return receiverIntent;
    }

    /**
     * Maps the intent action to an event code. Unknown actions and auth changes become bootstrap,
     * and so does a null intent.
     */
    private int intentToAction(Intent intent) {
        if (intent != null) {
            switch(intent.getAction()) {
                case "com.talvario.bgtripdetector.action.ACTION_GEOFENCE":
                    return BgTripEvent.ACTION_GEO;
                case "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY":
                    return BgTripEvent.ACTION_USER_ACTIVITY;
                case "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION":
                    return BgTripEvent.ACTION_USER_ACTIVITY_TRANSITION;
                case "com.talvario.action.ACTION_LOCATION_RECEIVED":
                    return BgTripEvent.ACTION_EXT_LOC;
                case "com.talvario.bgtripdetector.action.ACTION_NETLOC":
                    return BgTripEvent.ACTION_NETLOC;
                case "com.talvario.action.START_STOP_CHANGE":
                    return BgTripEvent.ACTION_START_STOP;
                case "com.talvario.bgtripdetector.action.ACTION_WIFI":
                    return BgTripEvent.ACTION_WIFI;
                case "com.talvario.action.ACTION_BT_AUTO":
                    return BgTripEvent.ACTION_BT_AUTO;
                case Intent.ACTION_BOOT_COMPLETED:
                    return BgTripEvent.ACTION_RESTART;
                case Intent.ACTION_DOCK_EVENT:
                    return BgTripEvent.ACTION_DOCK_EVENT;
                case "com.talvario.action.ACTION_USER_AUTH_CHANGE":
                default:
                    return BgTripEvent.ACTION_BOOTSTRAP;
            }
        }
        return BgTripEvent.ACTION_BOOTSTRAP; // default value
    }

    /**
     * Ignores a transition older than the stored one, compared by uptime. A newer ENTER is kept; a
     * newer non-ENTER transition, or null, clears the stored one.
     */
    public synchronized void setLastTransition(UserActivityTransition lastTransition) {
        if (this.lastTransition != null && lastTransition != null) {
            if (this.lastTransition.uptime > lastTransition.uptime) {
                CLog.w(TAG, "setLastTransition: ignoring transition " + lastTransition + " because it is older than " + this.lastTransition);
                return;
            }
        }
        if (lastTransition != null && lastTransition.transitionType == UserActivityTransitionType.ENTER) {
            this.lastTransition = lastTransition;
        } else {
            // only ENTER transitions are kept
            this.lastTransition = null;
        }
    }

    /**
     * May return null.
     */
    public synchronized UserActivityTransition getLastTransition() {
        return lastTransition;
    }

    // used to parse an Intent into a geofence event
    public class GeofenceEvent {
        /**
         * Null for a test geofence; otherwise parsed from the intent by Play services.
         */
        private final GeofencingEvent event;
        /**
         * True when any triggering fence has the parked fence id.
         */
        private final boolean parkedTriggered;
        /**
         * Number of triggering fences; zero makes checkGeofenceSuccess reject the event.
         */
        private final int fenceCount;

        /**
         * An intent with the test extra simulates a single parked-fence trigger without Play
         * services data: parked, one fence, and exit as its transition.
         */
        public GeofenceEvent(Intent intent) {
            if (intent.hasExtra("com.talvario.bgtripdetector.extra.IS_TEST_GEOFENCE")) {
                this.event = null;
                this.parkedTriggered = true;
                this.fenceCount = 1;
            } else {
                int error = intent.getIntExtra("gms_error_code", -1);
                int transitionType = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
                // only enter (1), exit (2) and dwell (4) are valid
                if (transitionType < 0 || !(transitionType == 4
                        || transitionType == 1
                        || transitionType == 2)) {
                    transitionType = -1;
                }

                // When fromIntent yields null, the event reports no fences and no error, and exit
                // as its transition.
                event = GeofencingEvent.fromIntent(intent);
                List<Geofence> triggeringGeofences = event != null ? event.getTriggeringGeofences() : null;
                boolean parked = false;
                if (triggeringGeofences != null) {
                    for (Geofence fence : triggeringGeofences) {
                        if ("PARKED_FENCE".equals(fence.getRequestId())) {
                            parked = true;
                        }
                    }
                }
                parkedTriggered = parked;
                fenceCount = triggeringGeofences == null ? 0 : triggeringGeofences.size();
            }
        }

        public List<String> getFenceIds() {
            List<String> fenceIds = new ArrayList<>();
            if (event != null) {
                for (Geofence fence : event.getTriggeringGeofences()) {
                    fenceIds.add(fence.getRequestId());
                }
            } else {
                // Without a Play services event, the single parked fence id is returned, matching
                // the test case.
                fenceIds.add("PARKED_FENCE");
            }
            return fenceIds;
        }

        /**
         * Test events never report an error.
         */
        public boolean hasError() {
            return event != null && event.hasError();
        }

        public boolean isParkedTriggered() {
            return parkedTriggered;
        }

        /**
         * Zero when there is no event.
         */
        public int getErrorCode() {
            return event != null ? event.getErrorCode() : 0;
        }

        /**
         * Codes 1, 2 and 4 are enter, exit and dwell, as in the checks elsewhere in this class.
         */
        public int getTransitionType() {
            // defaults to exit (2) when there is no event, e.g. for a test geofence
            return event != null ? event.getGeofenceTransition() : 2;

        }

    }

    /**
     * Snapshot of one incoming intent and of the configuration, auth and service state at the
     * moment it arrived. It also holds a per-event preferences editor and a location slot filled
     * during processing.
     */
    public class BgTripEvent {
        /**
         * The action codes double as Handler message codes, which is how handleIntent detects a
         * queued duplicate.
         */
        private static final int ACTION_BOOTSTRAP = 1000;
        private static final int ACTION_RESTART = 1001;
        private static final int ACTION_GEO = 1003;
        private static final int ACTION_USER_ACTIVITY = 1004;
        private static final int ACTION_USER_ACTIVITY_TRANSITION = 1005;
        private static final int ACTION_EXT_LOC = 1006;
        private static final int ACTION_NETLOC = 1007;
        private static final int ACTION_START_STOP = 1008;
        private static final int ACTION_WIFI = 1009;
        private static final int ACTION_BT_AUTO = 1010;
        private static final int ACTION_DOCK_EVENT = 1011;

        public final Intent intent;
        public final CompletionCallback callback;
        public final boolean needsStart;
        public final boolean isRestart;
        public final GeofenceEvent geofenceEvent;
        /**
         * The code from intentToAction, fixed at construction.
         */
        public final int action;
        public final long timeMillis;
        public final long elapsedRealtimeMillis;
        public final boolean isAuthenticated;
        public final boolean isExternalOnly;
        public final boolean isReducedWakeup;
        public final boolean isServiceRunning;
        public final boolean isSvrEnabled;
        public final String logTag;
        /**
         * Collects every preference write made while the event is processed; EventHandler applies
         * it once afterwards.
         */
        public final SharedPreferences.Editor prefsEditor;

        /**
         * Accessed through synchronized methods, because Play services listeners may set it while
         * the handler thread waits.
         */
        private Location location = null; // from any source

        public BgTripEvent(Intent intent, CompletionCallback callback) {
            DriveDetectorType driveDetector = BgTripDetector.this.env.getConfiguration().getActiveDriveDetector();
            // The callback id tells concurrent events apart in the logs.
            this.logTag = TAG + "-" + callback.id;
            this.intent = intent;
            this.callback = callback;
            this.isServiceRunning = CmtService.isRunning();
            this.action = intentToAction(intent);
            this.timeMillis = Clock.now();
            this.elapsedRealtimeMillis = SystemClock.elapsedRealtime();
            // Reduced wakeup covers the tag and external-with-tag detectors; external-only is
            // handled separately.
            this.isReducedWakeup = driveDetector == DriveDetectorType.TAG || driveDetector == DriveDetectorType.EXTERNAL_WITH_TAG;
            this.isExternalOnly = driveDetector == DriveDetectorType.EXTERNAL_ONLY;
            // Only geofence actions parse a GeofenceEvent; every other event keeps it null.
            this.geofenceEvent = action == ACTION_GEO ? new GeofenceEvent(intent) : null;

            this.isAuthenticated = env.getUserManager().isAuthenticated();
            this.isSvrEnabled = env.getConfiguration().isSvrEnabled();
            this.prefsEditor = env.getSp().edit();

            // Locks the detector, so only the first event built after construction takes the
            // active flag.
            synchronized(BgTripDetector.this) {
                // needsStart is true for bootstrap actions and for whichever event is built first.
                this.needsStart = this.action == ACTION_BOOTSTRAP || BgTripDetector.this.active;
                BgTripDetector.this.active = false;
                this.isRestart = this.action == ACTION_RESTART;
            }
        }
        /**
         * Two events are equal when both have no intent, or when their intent actions match,
         * including both being null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(BgTripEvent.class == obj.getClass())) {
                return false;
            }
            BgTripEvent evt = (BgTripEvent) obj;
            if (this.intent == null && evt.intent == null) {
                return true;
            }
            else if (this.intent == null || evt.intent == null) {
                return false;
            }

            // compare by action names only
            String _name = this.intent.getAction();
            String e_name = evt.intent.getAction();
            if (_name != null) {
                return _name.equals(e_name);
            }
            return e_name == null;
        }
        /**
         * Hashes the whole intent, or returns 0 when there is none.
         */
        @Override
        public int hashCode() {
            return this.intent != null ? this.intent.hashCode() : 0;
        }
        @Override
        public String toString() {
            if (intent == null) {
                return "no_intent (" + action + ")";
            }
            if (intent.getAction() == null) {
                return "no_action (" + action + ")";
            } else {
                return intent.getAction() + " (" + action + ")";
            }
        }

        public synchronized Location getLocation() {
            return location;
        }

        public synchronized void setLocation(Location location) {
            this.location = location;
        }
    }
}
