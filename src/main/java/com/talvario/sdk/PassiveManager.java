/*
 * Receives passive location fixes and activity-transition updates, and relays app lifecycle,
 * permission and power events, all through one background handler thread. The constructor starts
 * that thread and queues four setup messages in order, so the in-process event receivers exist
 * before the lifecycle observer is added on the main thread and starts broadcasting. Local
 * broadcasts from the observer and elsewhere are turned back into handler messages by those
 * receivers. The handler then re-checks permissions and starts or stops the location and activity
 * requests. Location callbacks run on the handler's looper, so the listener's counters and the
 * handler's flags are touched from that one thread.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.Lifecycle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.PermissionUtils;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Listens for passive location changes and user activity transitions and broadcasts them.
 */
public class PassiveManager {
    private static final String TAG = "PassiveManager";

    private static PassiveManager instance;
    /**
     * Delay between permission re-checks while the app is in the foreground: 15 s, which is 15000
     * ms.
     */
    private static long permissionCheckIntervalMillis = TimeUnit.SECONDS.toMillis((15));

    /**
     * Runs on its own HandlerThread. Every message case, and every location callback, executes on
     * that thread.
     */
    private final PassiveEventHandler messageHandler;
    /**
     * Used for work that must run on the main thread: location manager calls and lifecycle
     * observer registration.
     */
    private final Handler mainHandler;
    private final LocalBroadcastManager broadcastManager;
    private final Context context;
    private final PassiveLocationListener locationListener = new PassiveLocationListener();
    /**
     * Minimum gap between per-provider sample-count log lines: 5 minutes, which is 300000 ms.
     */
    private final long logIntervalMillis = TimeUnit.MINUTES.toMillis(5);
    private final Configuration configuration;

    public PassiveManager(Context context, LocalBroadcastManager broadcastManager, Configuration configuration) {
        this.context = context;
        this.broadcastManager = broadcastManager;
        this.configuration = configuration;
        mainHandler = new Handler(Looper.getMainLooper());

        HandlerThread passiveHandlerThread = new HandlerThread(PassiveManager.class.getSimpleName());
        passiveHandlerThread.start();
        messageHandler = new PassiveEventHandler(passiveHandlerThread.getLooper());

        // Order matters here because messages on one looper run in sending order. Receiver
        // registration runs first, and only then does the observer get posted to the main thread.
        messageHandler.sendEmptyMessage(PassiveEventHandler.MSG_REGISTER_APP_EVENT_RECEIVER);
        messageHandler.sendEmptyMessage(PassiveEventHandler.MSG_REGISTER_APP_LIFECYCLE_OBSERVER);
        messageHandler.sendEmptyMessage(PassiveEventHandler.MSG_PASSIVE_CHECK_LOCATION_PERMISSION);
        messageHandler.sendEmptyMessage(PassiveEventHandler.MSG_PASSIVE_CHECK_ACTIVITY_PERMISSION);
    }

    /**
     * Registers for activity transition updates delivered to BgTripReceiver. It blocks the calling
     * thread, normally the handler thread, until the Play services task completes or 10 seconds
     * pass, whichever comes first. The completion listener is given no executor, so it runs on the
     * main thread and cannot be starved by the waiting handler thread. On timeout or interruption
     * the method simply returns; the request may still complete later.
     */
    @SuppressLint("MissingPermission")
    private void createUserActivityTransitions() {
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            return;
        }
        Intent bgTripDetectorIntent = new Intent(context, BgTripReceiver.class);
        bgTripDetectorIntent.setAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION");
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before making this one,
        // so each call replaces the previous registration target.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, bgTripDetectorIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final CountDownLatch latch = new CountDownLatch(1);
        ActivityRecognitionClient client = ActivityRecognition.getClient(context);
        ActivityTransitionRequest request = new ActivityTransitionRequest(buildActivityTransitions());
        client.requestActivityTransitionUpdates(request, pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i(TAG, "createUserActivityTransitions OK");
                } else {
                    CLog.w(TAG, "createUserActivityTransitions failed");
                }
                latch.countDown();
            }
        });
        CLog.i(TAG, "createUserActivityTransitions: requested");

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(TAG, "createUserActivityTransitions", e);
        }
    }

    /**
     * Builds two transitions, codes 0 and 1 for activity type 0. When bicycle trip recording is
     * configured it adds the same two codes for activity type 1, giving 4 entries instead of 2.
     */
    private List<ActivityTransition> buildActivityTransitions() {
        ArrayList<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(new ActivityTransition.Builder().setActivityType(0).setActivityTransition(0).build());

        transitions.add(new ActivityTransition.Builder().setActivityType(0).setActivityTransition(1).build());

        if (configuration.isRecordBicycleTrips()) {
            transitions.add(new ActivityTransition.Builder().setActivityType(1).setActivityTransition(0).build());

            transitions.add(new ActivityTransition.Builder().setActivityType(1).setActivityTransition(1).build());
        }

        return transitions;
    }

    /**
     * Lazily creates the single shared instance under the class lock. It stores the application
     * context, not the caller's, so a short-lived context passed in is not retained.
     */
    public static synchronized PassiveManager getInstance(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            instance = new PassiveManager(context, LocalBroadcastManager.getInstance(context), AppConfiguration.getConfiguration(context));
        }
        return instance;
    }

    /**
     * Passive location listener to log & broadcast
     **/
    public class PassiveLocationListener implements LocationListener {
        /**
         * Starts at -1 so the first status callback is never treated as a repeat.
         */
        private int lastStatus = -1;
        /**
         * Counts accepted samples since it was last cleared. The MSG_POWER_CONNECTED case reads
         * and resets it, on the same handler thread that runs these callbacks.
         */
        private int sampleCount;

        /**
         * Null means no enable/disable callback has been seen yet, so the first one of either kind
         * is logged.
         */
        public Boolean providerEnabled = null; // because we need to track enable/disable transitions only

        /**
         * Per-provider counts that are logged and cleared at most once per log interval. They are
         * kept separate from sampleCount, which this class never clears.
         */
        private final Map<String, Integer> sampleCountsByProvider = new HashMap<>();
        /**
         * Zero makes the first accepted sample trigger a log line, since fix times are epoch
         * milliseconds and far exceed the interval.
         */
        private long lastLogTime = 0;

        @Override
        public void onLocationChanged(Location location) {
            // Samples with either coordinate exactly 0 are discarded before any counting or
            // broadcasting.
            if (location.getLatitude() == 0 || location.getLongitude() == 0) {
                CLog.i(TAG, "Dropping questionable location sample " + location);
                return;
            }

            String provider = location.getProvider();
            sampleCount++;
            int nLocations = 0;
            if (sampleCountsByProvider.containsKey(provider)) {
                nLocations = sampleCountsByProvider.get(provider);
            }
            nLocations++;
            sampleCountsByProvider.put(provider, nLocations);

            // Example: with lastLogTime at T, a fix at T+300001 ms logs something like
            // [gps->3][network->1], in HashMap order. It then moves lastLogTime to that fix time
            // and empties the map. A fix at exactly T+300000 does not log.
            if (location.getTime() - lastLogTime > logIntervalMillis) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, Integer> entry : sampleCountsByProvider.entrySet()) {
                    builder.append("[").append(entry.getKey()).append("->").append(entry.getValue()).append("]");
                }
                CLog.i(TAG, builder.toString());

                lastLogTime = location.getTime();
                sampleCountsByProvider.clear();
            }

            // Every accepted sample is broadcast in-process with the Location under the extra key
            // "location", whether or not a log line was written.
            Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_RECEIVED");
            intent.putExtra("location", location);
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Logs only on a change into disabled. Repeated disabled callbacks are ignored until
            // an enable callback flips the state back.
            if (providerEnabled == null || providerEnabled) {
                CLog.i(TAG, "onProviderDisabled");
                providerEnabled = false;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (providerEnabled == null || !providerEnabled) {
                CLog.i(TAG, "onProviderEnabled");
                providerEnabled = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Every status value is recorded in lastStatus. Only the three named LocationProvider
            // states produce a log line.
            if (status == lastStatus) {
                // Avoid chatter
                return;
            }
            lastStatus = status;

            if (status == LocationProvider.OUT_OF_SERVICE) {
                CLog.w(TAG, "OUT_OF_SERVICE");
            } else if (status == LocationProvider.AVAILABLE) {
                CLog.i(TAG, "AVAILABLE");
            } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                CLog.w(TAG, "TEMPORARILY_UNAVAILABLE");
            }
        }
    }

    /**
     * Observes the process-wide lifecycle and turns ON_STOP and ON_START into local broadcasts.
     * The handler's appEventReceiver maps those broadcasts to the background and foreground
     * messages.
     */
    public static class AppLifecycleObserver implements LifecycleObserver {

        private final LocalBroadcastManager broadcastManager;

        public AppLifecycleObserver(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onEnterBackground() {
            broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND"));
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onEnterForeground() {
            broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND"));
        }
    }

    /**
     * Processes the message codes below on the passive handler thread. It holds the request flags
     * and last-seen permission states that decide whether location and activity requests need to
     * be made or dropped.
     */
    public class PassiveEventHandler extends Handler {
        static final int MSG_PASSIVE_CHECK_LOCATION_PERMISSION = 1000;
        static final int MSG_PASSIVE_CHECK_ACTIVITY_PERMISSION = 1001;
        static final int MSG_ADJUST_PASSIVE_LOCATION_REQUEST = 1002;
        static final int MSG_APP_LIFECYCLE_FOREGROUND = 1003;
        static final int MSG_APP_LIFECYCLE_BACKGROUND = 1004;
        static final int MSG_POWER_CONNECTED = 1005;
        static final int MSG_REGISTER_APP_LIFECYCLE_OBSERVER = 1006;
        static final int MSG_UNREGISTER_APP_LIFECYCLE_OBSERVER = 1007;
        static final int MSG_REGISTER_APP_EVENT_RECEIVER = 1008;
        static final int MSG_UNREGISTER_APP_EVENT_RECEIVER = 1009;

        public PassiveEventHandler(Looper looper) {
            super(looper);
        }

        /**
         * Touched only inside runnables posted to the main thread, where ProcessLifecycleOwner
         * observers are added and removed.
         */
        public AppLifecycleObserver lifecycleObserver = null;

        /**
         * Does nothing if an observer already exists, so repeated register messages add at most
         * one observer.
         */
        private void registerLifecycleObserver() {
            if (lifecycleObserver == null) {
                lifecycleObserver = new AppLifecycleObserver(broadcastManager);
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
            }
        }

        private void unregisterLifecycleObserver() {
            if (lifecycleObserver != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                lifecycleObserver = null;
            }
        }

        public BroadcastReceiver appEventReceiver = null;
        public BroadcastReceiver powerReceiver = null;

        /**
         * These flags record that a request was issued, not that it succeeded. They are cleared
         * when permissions are lost so the next check with permissions present issues a new
         * request.
         */
        public boolean userActivityRequested = false;
        public boolean locationRequested = false;
        public Device.LocationPermissionState locationPermissionState = null;
        public Device.ActivityRecognitionPermissionState activityPermissionState = null;

        /**
         * Returns true only when the permission state differs from the last one seen, and stores
         * the new state. Because the stored state starts as null, the first call returns true for
         * any non-null state.
         */
        public boolean checkLocationPermission() {
            Device.LocationPermissionState permissionState = PermissionUtils.getGpsPermissionState(context);
            if (permissionState != locationPermissionState) {
                CLog.i(TAG, "locationPermissionState " + locationPermissionState + "->" + permissionState);
                locationPermissionState = permissionState;
                return true;
            }
            return false;
        }

        public boolean checkActivityPermission() {
            Device.ActivityRecognitionPermissionState permissionState = PermissionUtils.getActivityRecognitionPermissionState(context);
            if (permissionState != activityPermissionState) {
                CLog.i(TAG, "activityRecognitionPermissionState " + activityPermissionState + "->" + permissionState);
                activityPermissionState = permissionState;
                return true;
            }
            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PASSIVE_CHECK_LOCATION_PERMISSION: {
                    checkLocationPermission();

                    // Both the minimal GPS and the network location permission are required. If
                    // either is missing, the flag is cleared so a later check re-requests; this
                    // branch does not call removeUpdates.
                    if (!PermissionUtils.hasMinimalGpsPermission(context) || !PermissionUtils.hasMinimalNetLocPermission(context)) {
                        if (locationRequested) {
                            CLog.w(TAG, "Location request became inactive due to permissions change");
                        }
                        locationRequested = false;
                        break;
                    }

                    if (!locationRequested) {
                        // The request is posted to the main thread, but the listener's callbacks
                        // are delivered on this handler's looper. That keeps the listener state on
                        // the handler thread. The parameters mean passive provider, at least 1000
                        // ms between fixes, and no minimum distance.
                        mainHandler.post(new Runnable() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void run() {
                                try {
                                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, (long) 1000, 0, locationListener,
                                            PassiveManager.this.messageHandler.getLooper());
                                    CLog.i(TAG, "Location requested");
                                } catch (Exception e) {
                                    CLog.e(TAG, "Failed to request location", e);
                                }
                            }
                        });
                        // Set on the handler thread right after posting, before the runnable runs.
                        // A second check message arriving meanwhile therefore does not post a
                        // duplicate request.
                        locationRequested = true;
                    }
                    break;
                }

                case MSG_PASSIVE_CHECK_ACTIVITY_PERMISSION: {
                    // Return value ignored here: the request decision below depends only on the
                    // current permissions and the userActivityRequested flag.
                    checkActivityPermission();

                    if (!PermissionUtils.hasUserActivityPermissions(context)) {
                        if (userActivityRequested) {
                            CLog.w(TAG, "UAT request became inactive due to permissions change");
                        }
                        userActivityRequested = false;
                        break;
                    }

                    if (!userActivityRequested) {
                        // Runs synchronously on this thread and can block it for up to 10 seconds,
                        // delaying every other queued message.
                        PassiveManager.this.createUserActivityTransitions();
                        userActivityRequested = true;
                    }
                    break;
                }

                case MSG_ADJUST_PASSIVE_LOCATION_REQUEST: {
                    // arg1 == 1 re-runs the location permission check, which re-requests updates
                    // only if none are marked active. Any other value removes the current updates
                    // and clears the flag.
                    boolean highestInterval = msg.arg1 == 1;
                    if (highestInterval) {
                        sendEmptyMessage(PassiveEventHandler.MSG_PASSIVE_CHECK_LOCATION_PERMISSION);
                        break;
                    }
                    if (locationRequested) {
                        mainHandler.post(new Runnable() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void run() {
                                try {
                                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                    locationManager.removeUpdates(locationListener);
                                } catch (Exception e) {
                                    CLog.e(TAG, "Failed to remove location requests", e);
                                }
                            }
                        });
                        CLog.i(TAG, "Location requests removed");
                    }
                    locationRequested = false;
                    break;
                }

                case MSG_APP_LIFECYCLE_FOREGROUND: {
                    // Pending foreground and background messages are dropped first, so only one
                    // 15-second check loop can be scheduled at a time. Without this, each
                    // foreground event would start another loop.
                    removeMessages(MSG_APP_LIFECYCLE_FOREGROUND);
                    removeMessages(MSG_APP_LIFECYCLE_BACKGROUND);

                    // A detected change is broadcast. appEventReceiver then maps it back to
                    // MSG_PASSIVE_CHECK_LOCATION_PERMISSION. That check sees no further change but
                    // starts or drops the request to match the permissions.
                    if (checkLocationPermission()) {
                        CLog.i(TAG, "broadcasting ACTION_LOCATION_PERMISSION_CHANGED");
                        Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        broadcastManager.sendBroadcast(intent);
                    }

                    if (checkActivityPermission()) {
                        CLog.i(TAG, "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        Intent intent = new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        broadcastManager.sendBroadcast(intent);
                    }

                    // Reschedules this same message, so checks repeat every 15 s until a
                    // background message removes it.
                    sendEmptyMessageDelayed(MSG_APP_LIFECYCLE_FOREGROUND, permissionCheckIntervalMillis);
                    break;
                }

                case MSG_APP_LIFECYCLE_BACKGROUND: {
                    // Removing both message kinds stops the foreground polling loop. Nothing else
                    // needs undoing in the background.
                    removeMessages(MSG_APP_LIFECYCLE_BACKGROUND);
                    removeMessages(MSG_APP_LIFECYCLE_FOREGROUND);
                    break;
                }

                case MSG_POWER_CONNECTED: {
                    // Example: if no accepted sample arrived since the previous power-connected
                    // event, a reset is sent now with arg1 0, which removes updates. A location
                    // check 5000 ms later then re-requests them. The counter is zeroed either way,
                    // so each power-connected event checks the period since the previous one.
                    int samples = locationListener.sampleCount;
                    if (samples == 0) {
                        CLog.w(TAG, "No locations received since last power connected event. Restarting passive location listener.");
                        Message reset = Message.obtain();
                        reset.what = MSG_ADJUST_PASSIVE_LOCATION_REQUEST;
                        reset.arg1 = 0;
                        sendMessage(reset);
                        sendEmptyMessageDelayed(MSG_PASSIVE_CHECK_LOCATION_PERMISSION, 5000);
                    }
                    locationListener.sampleCount = 0;
                    break;
                }

                case MSG_REGISTER_APP_LIFECYCLE_OBSERVER: {
                    // Lifecycle observers are added on the main thread, so registration is posted
                    // there rather than done on this thread.
                    mainHandler.post(this::registerLifecycleObserver);
                    break;
                }

                case MSG_UNREGISTER_APP_LIFECYCLE_OBSERVER: {
                    mainHandler.post(this::unregisterLifecycleObserver);
                    break;
                }

                case MSG_REGISTER_APP_EVENT_RECEIVER: {
                    // Each receiver is created only if absent, so repeated register messages never
                    // register twice. Both receivers only forward to messageHandler, so the actual
                    // work stays on the handler thread.
                    if (appEventReceiver == null) {
                        appEventReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context arg0, Intent intent) {
                                String action = intent.getAction();
                                // Maps each in-process action to the matching handler message;
                                // permission changes trigger a recheck, and lifecycle events start
                                // or stop polling.
                                switch (action) {
                                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                                        messageHandler.sendEmptyMessage(MSG_PASSIVE_CHECK_LOCATION_PERMISSION);
                                        break;
                                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                                        messageHandler.sendEmptyMessage(MSG_PASSIVE_CHECK_ACTIVITY_PERMISSION);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                                        messageHandler.sendEmptyMessage(MSG_APP_LIFECYCLE_BACKGROUND);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                                        messageHandler.sendEmptyMessage(MSG_APP_LIFECYCLE_FOREGROUND);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
                        filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");
                        // App events are in-process broadcasts, so this receiver goes on the
                        // LocalBroadcastManager. The power receiver below uses the context because
                        // ACTION_POWER_CONNECTED is a system broadcast.
                        broadcastManager.registerReceiver(appEventReceiver, filter);
                    }
                    if (powerReceiver == null) {
                        powerReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context arg0, Intent intent) {
                                if (intent.getAction() == null) return;
                                String action = intent.getAction();
                                switch (action) {
                                    case Intent.ACTION_POWER_CONNECTED:
                                        messageHandler.sendEmptyMessage(MSG_POWER_CONNECTED);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter();
                        filter.addAction(Intent.ACTION_POWER_CONNECTED);
                        context.registerReceiver(powerReceiver, filter);
                    }
                    break;
                }

                case MSG_UNREGISTER_APP_EVENT_RECEIVER: {
                    if (appEventReceiver != null) {
                        // Each receiver must be unregistered from the same manager or context it
                        // was registered with; the null assignment lets a later register message
                        // create it again.
                        broadcastManager.unregisterReceiver(appEventReceiver);
                        appEventReceiver = null;
                    }
                    if (powerReceiver != null) {
                        context.unregisterReceiver(powerReceiver);
                        powerReceiver = null;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
