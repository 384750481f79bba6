/*
 * Watches device state on one background handler thread and records each change as a device event.
 * Each public entry point posts a message code to NetworkHandler. Connectivity is driven by the
 * user count from UserManager: a count of zero or more decides CONNECTED or DISCONNECTED. That in
 * turn decides whether a ConnectivityManager callback is registered to keep a map of
 * internet-capable networks, from which NetworkEnvironment snapshots are built and pushed through
 * TupleWriter. The permission check compares Bluetooth, location, GPS, activity recognition and
 * notification-permission state against cached last values, recording events and showing or
 * removing service notifications.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches permissions, location and Bluetooth state and the network environment,
 * and records changes as device events.
 */
public class AnomalyChecker {

    /**
     * Receives each DeviceEvent recorded when a watched value differs from its cached last value.
     */
    private final DeviceEventsManager eventRecorder;
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    private final WifiManager wifiManager;
    private final Context context;

    /**
     * Cached last-seen values: null means not yet observed, so the first check after creation or
     * resetState records the current state whatever it is.
     */
    private DeviceEvent lastBluetoothEvent = null;
    private Boolean lastNetLocPermission = null;
    private Device.LocationPermissionState lastGpsPermissionState = null;
    private Boolean lastNetLocEnabled = null;
    private Boolean lastGpsEnabled = null;
    private Boolean lastActivityPermission = null;
    /**
     * Starts true so a missing LocationManager is recorded once as LOCATION_SERVICES_MISSING, and
     * its return is recorded once as LOCATION_SERVICES_AVAILABLE.
     */
    private boolean locationManagerAvailable = true;
    /**
     * Guards the lazy creation of handler in getHandler so only one HandlerThread is started.
     */
    private final Object lock = new Object();

    private static AnomalyChecker instance;
    /**
     * SharedPreferences key holding the last recorded notification-permission value.
     */
    private static String notificationPermissionKey = "NOTIFICATION_PERMISSION";

    /**
     * Preference flag that checkPermissions clears once the app importance is FOREGROUND;
     * otherwise it only logs.
     */
    public static String appLaunchRequiredFlagKey = "APP_LAUNCH_REQUIRED_FLAG";

    /**
     * Created lazily by getHandler on its own HandlerThread, so message work runs in order on that
     * thread.
     */
    private NetworkHandler handler;
    private LocalBroadcastManager localBroadcaster;

    // Cleared when registering the network callback is not permitted
    private boolean checksEnabled = true;

    /**
     * Last snapshot pushed; null makes the next comparison count as a change, since equals with
     * null is false.
     */
    private NetworkEnvironment networkEnvironment;

    /**
     * Lets checkPermissions show location notifications in power save when power save is
     * inhibited.
     */
    private final PowerStateMonitor powerStateMonitor;

    /**
     * Runs the message codes defined below and owns the network callback registration state.
     */
    public class NetworkHandler extends Handler {
        /**
         * Message code from the last updateNetworkCallback call; checkNetworkEnvironment keeps the
         * callback registered only while this is START_NETWORK_CHECK_EACH_DRIVE.
         */
        private int lastRequestedState = 0;
        /**
         * Mirrors whether networkCallback is currently registered, so register and unregister
         * calls stay paired.
         */
        private boolean callbackRegistered = false;
        /**
         * Null until the first UserManager value arrives; true when the user count is above zero.
         */
        private Boolean hasConnectivity = null;

        public NetworkHandler(Looper looper) {
            super(looper);
        }

        /**
         * Created lazily by getNetworkCallback and set back to null after each unregister, so
         * every registration uses a fresh instance.
         */
        public ConnectivityManager.NetworkCallback networkCallback;
        /**
         * Internet-capable networks mapped to their latest capabilities; written by the callback
         * and read when building a NetworkEnvironment.
         */
        public Map<Network, NetworkCapabilities> capabilityMap;

        /**
         * Derives the wanted registration and changes it only on a difference. Example: callback
         * enabled in config, hasConnectivity true, code NEW_NETWORK_CONNECTED gives enabled true,
         * so an unregistered callback is registered; a later STOP code gives false and unregisters
         * it.
         */
        public void updateNetworkCallback(int requestedState) {
            int sdkVersion = Build.VERSION.SDK_INT;
            // NetworkRequest and network callbacks need API 21.
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            // Once cleared by a SecurityException nothing sets it back, so callback and
            // environment work stays off for this object's life.
            if (!checksEnabled) {
                return;
            }

            boolean enabled = false;
            // Listen actively only when configured, connected and drive detection is not stopped
            if (InternalConfiguration.get(context).isNetworkCallbackEnabled()) {
                if (Boolean.TRUE.equals(hasConnectivity)) {
                    enabled = true;
                }
                if (requestedState == STOP_NETWORK_CHECK_EACH_DRIVE) {
                    enabled = false;
                }
            }

            if (callbackRegistered != enabled) {
                // Only change the callback registration when the state changed
                if (enabled) {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    // Only networks with internet capability are reported to the callback.
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    if (sdkVersion >= Build.VERSION_CODES.R) {
                        try {
                            // On failure the callback stays unregistered, callbackRegistered stays
                            // false and lastRequestedState is not updated.
                            connectivityManager.registerNetworkCallback(builder.build(), getNetworkCallback(), this);
                        } catch (SecurityException e) {
                            // Don't try to register again
                            CLog.e("AnomalyChecker", "registerNetworkCallback", e);
                            checksEnabled = false;
                            return;
                        }
                    } else if (sdkVersion >= Build.VERSION_CODES.O) {
                        // The three-argument overload delivers callbacks on this handler's thread;
                        // the two-argument form below has no handler parameter.
                        connectivityManager.registerNetworkCallback(builder.build(), getNetworkCallback(), this);
                    } else {
                        connectivityManager.registerNetworkCallback(builder.build(), getNetworkCallback());
                    }
                } else {
                    // getNetworkCallback returns the registered instance here, because
                    // networkCallback is non-null while registered.
                    connectivityManager.unregisterNetworkCallback(getNetworkCallback());
                    // So we can balance enable/disable
                    networkCallback = null;
                }

                callbackRegistered = enabled;
            }

            // Stored after every call that gets past the guards, even when the registration did
            // not change.
            lastRequestedState = requestedState;
        }

        /**
         * Synchronized lazy creation; a ConcurrentHashMap lets callback writes and handler-thread
         * reads overlap.
         */
        public synchronized Map<Network, NetworkCapabilities> getCapabilityMap() {
            if (capabilityMap == null) {
                capabilityMap = new ConcurrentHashMap<>();
            }
            return capabilityMap;
        }

        /**
         * Debounces: any pending check is dropped and one is posted 5000 ms later, so a burst of
         * callback events within 5 s yields a single check that also logs an unchanged
         * environment.
         */
        public void scheduleNetworkCheck() {
            removeMessages(NEW_NETWORK_CHECK);
            // Wait for a bit before checking the network environment
            sendEmptyMessageDelayed(NEW_NETWORK_CHECK, 5000);
        }

        @Override
        public void handleMessage(Message msg) {
            // Set only when a connectivity value arrives for the first time, to force a permission
            // check after the switch.
            boolean logUnchanged = false;
            switch (msg.what) {
                // Falls through into the permission check, so checkPermissions(false) runs and
                // removes the listed service notifications.
                case NEW_NETWORK_DISCONNECTED:
                    // First connectivity value received
                    logUnchanged = this.hasConnectivity == null;
                    this.hasConnectivity = false;
                    updateNetworkCallback(NEW_NETWORK_DISCONNECTED);
                    // falls through to the permission check
                case METHOD_NOTIFICATION_CHECK:
                    // Permission checks wait for a known connectivity value; before the first
                    // UserManager value this message does nothing.
                    if (hasConnectivity != null) {
                        checkPermissions(hasConnectivity);
                    }
                    break;
                // Clearing cached values and the snapshot makes the next permission and
                // environment checks record every current state.
                case START_NETWORK_CHECK_EACH_DRIVE: {
                    resetState();
                    networkEnvironment = null;
                    updateNetworkCallback(START_NETWORK_CHECK_EACH_DRIVE);
                    break;
                }
                // The STOP code forces enabled to false, so a registered callback is unregistered.
                case STOP_NETWORK_CHECK_EACH_DRIVE:
                    resetState();
                    updateNetworkCallback(STOP_NETWORK_CHECK_EACH_DRIVE);
                    break;
                // NEW_NETWORK_CHECK pushes even an unchanged environment; PASSIVE_NETWORK_CHECK
                // pushes only changes.
                case NEW_NETWORK_CHECK:
                    checkNetworkEnvironment(true);
                    break;
                // Registers the callback if allowed; permission checks run after the switch only
                // for the first connectivity value.
                case NEW_NETWORK_CONNECTED:
                    // First connectivity value received
                    logUnchanged = this.hasConnectivity == null;
                    this.hasConnectivity = true;
                    updateNetworkCallback(NEW_NETWORK_CONNECTED);
                    break;
                case PASSIVE_NETWORK_CHECK:
                    checkNetworkEnvironment(false);
                    break;
            }

            if (logUnchanged) {
                checkPermissions(hasConnectivity);
            }
        }

        public ConnectivityManager.NetworkCallback getNetworkCallback() {
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        // Keep only networks that provide internet access
                        Map<Network, NetworkCapabilities> map = getCapabilityMap();
                        NetworkCapabilities oldCaps = map.get(network);
                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            // Replaces any earlier capabilities for the same network.
                            map.put(network, networkCapabilities);
                        } else {
                            // A network that loses internet capability drops out of the
                            // environment.
                            map.remove(network);
                        }
                        // Each capability change restarts the 5 s delay before the environment
                        // check.
                        scheduleNetworkCheck();
                    }

                    @Override
                    public void onLost(Network network) {
                        // Lost networks leave the map before the delayed check runs.
                        NetworkCapabilities caps = getCapabilityMap().remove(network);
                        scheduleNetworkCheck();
                    }
                };
            }
            return networkCallback;
        }


        // Check network environment, log, and forward it if changed
        public void checkNetworkEnvironment(boolean logUnchanged) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            if (!checksEnabled) {
                return;
            }

            // Snapshot built from telephony, Wi-Fi and the current capability map.
            NetworkEnvironment newEnv = NetworkEnvironment.getInstance(telephonyManager, wifiManager, getCapabilityMap());
            if (!newEnv.equals(networkEnvironment)) {
                CLog.i("AnomalyChecker", "NetEnv changed " + networkEnvironment + "->" + newEnv);
                networkEnvironment = newEnv;
                TupleWriter.pushNetworkEnvironment(newEnv);
            } else if (logUnchanged) {
                networkEnvironment = newEnv;
                CLog.i("AnomalyChecker", "Logging unchanged NetEnv " + networkEnvironment);
                TupleWriter.pushNetworkEnvironment(newEnv);
            }

            // Unregister the network callback unless drive detection is active
            if (lastRequestedState != START_NETWORK_CHECK_EACH_DRIVE && callbackRegistered) {
                // Outside a drive the callback lives only until the first check. Example:
                // NEW_NETWORK_CONNECTED registers it, a capability change schedules a check, and 5
                // s later the environment is pushed and the callback is unregistered, because
                // lastRequestedState is 1004.
                connectivityManager.unregisterNetworkCallback(getNetworkCallback());
                // So we can balance enable/disable
                networkCallback = null;
                callbackRegistered = false;
            }
        }
    }
    // Permission check
    private static final int METHOD_NOTIFICATION_CHECK = 1000;
    // Drive detection state
    private static final int START_NETWORK_CHECK_EACH_DRIVE = 1001;
    /**
     * Sets lastRequestedState so the callback is unregistered and not kept between checks.
     */
    private static final int STOP_NETWORK_CHECK_EACH_DRIVE = 1002;
    // Network environment checks
    private static final int NEW_NETWORK_CHECK = 1003;
    /**
     * CONNECTED and DISCONNECTED are posted from the UserManager subscription made in getHandler.
     */
    private static final int NEW_NETWORK_CONNECTED = 1004;
    private static final int NEW_NETWORK_DISCONNECTED = 1005;
    /**
     * Pushes the environment only when it differs from the last snapshot.
     */
    private static final int PASSIVE_NETWORK_CHECK = 1006;

    /**
     * Besides storing collaborators, registers a local receiver for the two permission-change
     * actions that queue permission checks.
     */
    public AnomalyChecker(Context context, ConnectivityManager connectivityManager,
                          TelephonyManager telephonyManager, WifiManager wifiManager, PowerStateMonitor powerStateMonitor,
                          DeviceEventsManager recorder) {
        this.context = context;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.wifiManager = wifiManager;
        localBroadcaster = LocalBroadcastManager.getInstance(context);
        this.powerStateMonitor = powerStateMonitor;
        eventRecorder = recorder;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        localBroadcaster.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The location case falls through, so a location-permission change queues two
                // permission-check messages.
                switch (intent.getAction()) {
                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                        checkNow("gps_permission");
                        // falls through
                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                        checkNow("ua_permission");
                        break;
                }
            }
        }, filter);
    }

    /**
     * Synchronized lazy singleton; the instance keeps the application context, while system
     * services are read from the passed context.
     */
    public synchronized static AnomalyChecker get(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new AnomalyChecker(appContext, (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE),
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE),
                    new PowerStateMonitor(context),
                    DeviceEventsManager.get(context));
        }
        return instance;
    }

    /**
     * Removing pending messages of the same code first coalesces repeated calls, including a
     * delayed check from scheduleNetworkCheck when logUnchanged is true.
     */
    public void checkNetworkEnvironmentNow(boolean logUnchanged) {
        int method = logUnchanged ? NEW_NETWORK_CHECK : PASSIVE_NETWORK_CHECK;
        NetworkHandler handler = getHandler();
        handler.removeMessages(method);
        handler.sendEmptyMessage(method);
    }

    /**
     * A trip started (true) or stopped: the per-drive network check starts or stops with it.
     */
    public void onStartStop(boolean inDrive) {
        // Posts the same codes as notifyDriveDetectionState.
        getHandler().sendEmptyMessage(inDrive ? START_NETWORK_CHECK_EACH_DRIVE : STOP_NETWORK_CHECK_EACH_DRIVE);
    }

    /**
     * Queues a permission check on the handler thread; it only runs once a connectivity value is
     * known.
     */
    public void checkNow(String reason) {
        getHandler().sendEmptyMessage(METHOD_NOTIFICATION_CHECK);
    }

    /**
     * Called only from handleMessage, so the cached values are cleared on the handler thread.
     */
    private void resetState() {
        lastBluetoothEvent = null;
        lastNetLocPermission = null;
        lastGpsPermissionState = null;
        lastNetLocEnabled = null;
        lastGpsEnabled = null;
        locationManagerAvailable = true;
    }

    public void notifyDriveDetectionState(boolean isActive) {
        int method;
        if (isActive) {
            method = START_NETWORK_CHECK_EACH_DRIVE;
        } else {
            method = STOP_NETWORK_CHECK_EACH_DRIVE;
        }
        getHandler().sendEmptyMessage(method);
    }
    
    /**
     * Creation happens under lock, but the subscription runs outside it and only for the caller
     * that created the handler; handlerRef is captured so the observer always posts to this
     * handler.
     */
    public NetworkHandler getHandler() {
        final NetworkHandler handlerRef;
        boolean isNew;
        synchronized (lock) {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("AnomalyChecker");
                handlerThread.start();
                handler = new NetworkHandler(handlerThread.getLooper());
                isNew = true;
            } else {
                isNew = false;
            }
            handlerRef = handler;
        }

        if (isNew) {
            UserManager.get(context).subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long numUsers) {
                    // Example: a count of 0 posts NEW_NETWORK_DISCONNECTED, and a count of 2 posts
                    // NEW_NETWORK_CONNECTED.
                    boolean isConnected = numUsers > 0;
                    int method = isConnected ? NEW_NETWORK_CONNECTED : NEW_NETWORK_DISCONNECTED;
                    handlerRef.sendEmptyMessage(method);
                }
            });

            AnomalyListener.get(context);
        }

        return handlerRef;
    }

    // Check for presence of relevant permissions
    private void checkPermissions(boolean connected) {
        // Runs only from handleMessage. When connected with drive detection active, each watched
        // value is compared with its cached last value; a change records an event and shows or
        // removes a notification. Otherwise notifications are removed without recording. The
        // notification-permission and launch-flag steps follow in both cases unless
        // LocationManager is missing.
        ServiceNotifier serviceNotifier = ServiceNotifier.get(context);
        Configuration configuration = AppConfiguration.getConfiguration(context);
        UserManager userManager = UserManager.get(context);

        if (connected && userManager.isDriveDetectionActive()) {
            // Bluetooth is checked only for the TAG detectors or when isSvrEnabled is true.
            if ((configuration.getActiveDriveDetector() == DriveDetectorType.TAG) ||
                    (configuration.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG) ||
                    configuration.isSvrEnabled()) {
                boolean bluetoothOn = TagUtils.isBtEnabled(context);
                if (bluetoothOn) {
                    serviceNotifier.remove(ServiceNotificationType.BTLE_DISABLED);
                } else {
                    serviceNotifier.show(ServiceNotificationType.BTLE_DISABLED, -1);
                    BtScanBootstraper.get(context).ping();
                }

                DeviceEvent event = bluetoothOn ? DeviceEvent.BLUETOOTH_ON : DeviceEvent.BLUETOOTH_OFF;
                // Records only transitions, for example BLUETOOTH_OFF after BLUETOOTH_ON, and
                // never the same event twice in a row.
                if (event != lastBluetoothEvent) {
                    lastBluetoothEvent = event;
                    eventRecorder.record(event);
                }
            }

            // Location notifications are suppressed while in power save unless power save is
            // inhibited; the events are still recorded.
            boolean isPowerSaveInhibited = powerStateMonitor.isPowerSaveInhibited();
            boolean isInPowerSave = BatteryOptimizationUtils.isInPowerSave(context);

            // check Location Manager
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Returning here also skips the notification-permission and launch-flag steps below.
            if (locationManager == null) {
                if (locationManagerAvailable) {
                    // situation has changed
                    CLog.e("AnomalyChecker", "Cannot access LocationManager");
                    locationManagerAvailable = false;
                    eventRecorder.record(DeviceEvent.LOCATION_SERVICES_MISSING);
                }
                return;
            }

            // LocationManager is back after being missing, so recovery is recorded once.
            if (!locationManagerAvailable) {
                locationManagerAvailable = true;
                eventRecorder.record(DeviceEvent.LOCATION_SERVICES_AVAILABLE);
            }

            // check Location permission
            boolean netLocPermission = PermissionUtils.hasMinimalNetLocPermission(context);
            // Null means the first check since the cached value was set, so the current value is
            // always recorded then.
            if (lastNetLocPermission == null || (lastNetLocPermission.booleanValue() != netLocPermission)) {
                DeviceEvent event = DeviceEvent.NETLOC_PERMISSION_MISSING;
                if (!netLocPermission) {
                    serviceNotifier.show(ServiceNotificationType.NETLOC_PERMISSION, -1);
                } else {
                    serviceNotifier.remove(ServiceNotificationType.NETLOC_PERMISSION);
                    event = DeviceEvent.NETLOC_PERMISSION_GRANTED;
                }
                eventRecorder.record(event);
                lastNetLocPermission = netLocPermission;
            }

            // check NetLoc state
            boolean netLocEnabled = PermissionUtils.isNetLocEnabled(context);
            if (lastNetLocEnabled == null || (netLocEnabled != lastNetLocEnabled)) {
                DeviceEvent event = DeviceEvent.NETLOC_OFF;
                if (!netLocEnabled) {
                    // Example: NetLoc off with permission, in power save and not inhibited,
                    // records NETLOC_OFF but shows no notification.
                    if (netLocPermission && (!isInPowerSave || isPowerSaveInhibited)) {
                        serviceNotifier.show(ServiceNotificationType.NETLOC, -1);
                    }
                } else {
                    serviceNotifier.remove(ServiceNotificationType.NETLOC);
                    event = DeviceEvent.NETLOC_ON;
                }
                eventRecorder.record(event);
                lastNetLocEnabled = netLocEnabled;
            }

            // check GPS permission
            Device.LocationPermissionState permissionState = PermissionUtils.getGpsPermissionState(context);
            if (permissionState == null || (lastGpsPermissionState != permissionState)) {
                DeviceEvent event;
                // Only ALWAYS clears the notification; WHEN_IN_USE and every other state show it
                // and broadcast a different action.
                switch (permissionState) {
                    case ALWAYS:
                        serviceNotifier.remove(ServiceNotificationType.GPS_PERMISSION);
                        event = DeviceEvent.GPS_PERMISSION_GRANTED;
                        break;

                    case WHEN_IN_USE:
                        serviceNotifier.show(ServiceNotificationType.GPS_PERMISSION, -1);
                        event = DeviceEvent.GPS_BACKGROUND_PERMISSION_MISSING;
                        localBroadcaster.sendBroadcast(new Intent("com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING"));
                        break;

                    default:
                        serviceNotifier.show(ServiceNotificationType.GPS_PERMISSION, -1);
                        event = DeviceEvent.GPS_PERMISSION_MISSING;
                        localBroadcaster.sendBroadcast(new Intent("com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING"));
                        break;
                }
                eventRecorder.record(event);
                lastGpsPermissionState = permissionState;

                // Pinged after any GPS permission transition.
                BtScanBootstraper btScanBootstraper = BtScanBootstraper.get(context);
                btScanBootstraper.ping();
            }

            // check GPS state
            boolean gpsEnabled = PermissionUtils.isGpsEnabled(context);
            if (lastGpsEnabled == null || (gpsEnabled != lastGpsEnabled)) {
                DeviceEvent event = DeviceEvent.LOCATION_SERVICES_OFF;
                if (!gpsEnabled) {
                    // Example: GPS off without full GPS permissions records LOCATION_SERVICES_OFF
                    // but shows no notification.
                    if (PermissionUtils.hasFullGpsPermissions(context) &&
                            (!isInPowerSave || isPowerSaveInhibited)) {
                        serviceNotifier.show(ServiceNotificationType.GPS, -1);
                    }
                } else {
                    serviceNotifier.remove(ServiceNotificationType.GPS);
                    event = DeviceEvent.LOCATION_SERVICES_ON;
                }
                eventRecorder.record(event);
                lastGpsEnabled = gpsEnabled;
            }

            // Activity Recognition presence
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The activity-recognition permission is checked only on Android Q and later.
                boolean hasPermission = PermissionUtils.hasUserActivityPermissions(context);
                if (lastActivityPermission == null || (lastActivityPermission != hasPermission)) {
                    eventRecorder.record((hasPermission) ? DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_GRANTED : DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
                    if (!hasPermission) {
                        serviceNotifier.show(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING, -1);
                    } else {
                        serviceNotifier.remove(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
                    }
                    lastActivityPermission = hasPermission;
                }
            }
        } else {
            // Cached last values are kept here, so transitions are compared against the state seen
            // before this branch.
            serviceNotifier.remove(ServiceNotificationType.BTLE_DISABLED);
            serviceNotifier.remove(ServiceNotificationType.GOOGLE_PLAY_SERVICE);
            serviceNotifier.remove(ServiceNotificationType.GPS);
            serviceNotifier.remove(ServiceNotificationType.GPS_PERMISSION);
            serviceNotifier.remove(ServiceNotificationType.NETLOC);
            serviceNotifier.remove(ServiceNotificationType.NETLOC_PERMISSION);
            serviceNotifier.remove(ServiceNotificationType.SUSPENDED_POWER_SAVE);
            serviceNotifier.remove(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
            serviceNotifier.remove(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
        }

        // Read here for the launch-flag step below.
        AppImportance importance = BatteryOptimizationUtils.getAppImportance();

        // record notification permission
        SharedPreferences sp = Sp.get(context);
        // Holds whether the notification permission is currently held.
        boolean requested = PermissionUtils.hasNotificationPermission(context);
        // set opposite, if not recorded
        boolean prev = sp.getBoolean(notificationPermissionKey, !requested);
        // The default is the opposite of the current value, so the first run records. Example: no
        // stored value and permission held gives a default of false, so PUSH_NOTIFICATION_ON is
        // recorded and true is stored.
        if (prev != requested) {
            DeviceEvent event = (requested) ? DeviceEvent.PUSH_NOTIFICATION_ON : DeviceEvent.PUSH_NOTIFICATION_OFF;
            eventRecorder.record(event);
            sp.edit().putBoolean(notificationPermissionKey, requested).apply();
        }

        // The flag is removed only while the app importance is FOREGROUND, so the check repeats
        // until that happens.
        if (sp.getBoolean(appLaunchRequiredFlagKey, false)) {
            if (importance == AppImportance.FOREGROUND) {
                // launched - clean up flag
                CLog.i("AnomalyChecker", "App launch is no longer required");
                sp.edit().remove(appLaunchRequiredFlagKey).apply();
            } else {
                CLog.i("AnomalyChecker", "Last attempt to launch service failed");
            }
        }
    }
}
