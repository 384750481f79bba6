/*
 * Turns system broadcasts and in-app permission broadcasts into device-state streams and side
 * effects for the rest of the SDK. One instance per process comes from get(); its constructor
 * subscribes to the user manager, so a positive user id registers both receivers and any other id
 * unregisters them, and the synchronized started flag makes repeated calls harmless. The system
 * receiver sends each action to a handler that may record device events, mark the stillness
 * detector not still, request Bluetooth scans, run anomaly checks and publish to a
 * BehaviorSubject. The local receiver maps permission broadcasts onto the permission subjects.
 * Getters return a subject's latest value, which is null before its first emission, and subscribe
 * methods deliver on the main thread, starting with that latest value.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.google.android.gms.common.annotation.KeepName;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

/**
 * Receives system events like location provider changes, network connection changes,
 * and the start and end of Android Doze, and publishes the resulting device states.
 * Some of these events poke the BG trip detector or the Bluetooth scanner.
 * <p>
 * It also asks the AnomalyChecker to check for anomalies on these events.
 */
public class AnomalyListener {
    private static final String TAG = "AnomalyListener";

    /**
     * Created lazily and assigned only inside the synchronized get(), so concurrent first callers
     * share one instance.
     */
    private static AnomalyListener instance;

    /**
     * Source of the context, user manager, local broadcast manager and events manager used by
     * every handler below.
     */
    private final CoreEnv env;

    /**
     * Each subject keeps only the latest published state: getValue() reads it without subscribing,
     * and a new subscriber receives it at once, then later changes.
     */
    private final BehaviorSubject<Device.NetworkState> networkStateSubject;
    private final BehaviorSubject<Device.GPSProviderChange> gpsProviderSubject;
    private final BehaviorSubject<Device.NetlocProviderChange> netlocProviderSubject;
    private final BehaviorSubject<Device.WiFiState> wifiStateSubject;
    private final BehaviorSubject<Device.BluetoothState> bluetoothStateSubject;
    private final BehaviorSubject<Device.LocationPermissionState> locationPermissionSubject;
    private final BehaviorSubject<Device.ActivityRecognitionPermissionState> activityRecognitionPermissionSubject;

    /**
     * True while both receivers are registered; read and written only in the synchronized start
     * and stop methods, so a receiver is never registered twice or unregistered while not
     * registered, which Android rejects with IllegalArgumentException.
     */
    private boolean started;
    private final LocationManager locationManager;
    /**
     * BSSID seen on the previous connectivity broadcast; null means no Wi-Fi connection was seen
     * then. A non-null to null transition counts as a Wi-Fi loss.
     */
    private String lastBssid;
    /**
     * elapsedRealtime() milliseconds of the last Wi-Fi loss that was acted on; the two-minute
     * throttle in handleConnectivityChange measures from here.
     */
    private long lastWifiLossTime;
    private final StillnessDetector stillnessDetector;

    private AnomalyListener(CoreEnv env) {
        this.started = false;
        this.lastBssid = null;
        this.lastWifiLossTime = 0L;
        this.networkStateSubject = BehaviorSubject.create();
        this.gpsProviderSubject = BehaviorSubject.create();
        this.netlocProviderSubject = BehaviorSubject.create();
        this.wifiStateSubject = BehaviorSubject.create();
        this.bluetoothStateSubject = BehaviorSubject.create();
        this.locationPermissionSubject = BehaviorSubject.create();
        this.activityRecognitionPermissionSubject = BehaviorSubject.create();

        this.env = env;

        // Assigned before the user-manager subscription because handleProvidersChanged queries it
        // once the receivers are registered.
        locationManager = (LocationManager) env.getContext().getSystemService(Context.LOCATION_SERVICE);
        env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long userId) {
                // Any id of zero or below is treated as no signed-in user and tears the receivers
                // down.
                if (userId > 0) {
                    startListening();
                } else {
                    stopListening();
                }
            }
        });

        stillnessDetector = StillnessDetector.get(env.getContext());
    }

    @KeepName
    public static synchronized AnomalyListener get(Context context) {
        // The environment is built from the first caller's context; contexts passed on later calls
        // are ignored.
        if (instance == null) {
            instance = new AnomalyListener(new DefaultCoreEnv(context));
        }
        return instance;
    }

    /**
     * The broadcast carries no extras, so receivers must read the new state back through the
     * getters.
     */
    private void notifyListeners() {
        // notify internal listeners that a device state has changed
        Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Besides building the filter, records the current Doze and airplane state and applies the
     * current power-save state, so a baseline exists before any change broadcast arrives. The
     * power-save and idle actions are added only on the API levels where those constants exist.
     */
    private void registerSystemReceiver() {
        // register for all the anomalies we need to detect
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // Wi-Fi tracking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // Runs on every start, so it can show or remove the power-save notification and send a
            // notify broadcast before the receiver is registered.
            handlePowerSaveMode();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            if (BatteryOptimizationUtils.isInDozeMode(env.getContext())) {
                CLog.i(TAG, "DozeMode is on");
                env.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
            } else {
                env.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
            }
        }
        // check for airplane mode
        if (AirplaneModeChecker.get(env.getContext()).isEnabled()) {
            CLog.i(TAG, "AirplaneMode is on");
            env.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_ON);
        } else {
            env.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_OFF);
        }
        // Registered last, after the baseline events are recorded; broadcasts from a dynamically
        // registered receiver arrive on the main thread.
        env.getContext().registerReceiver(systemReceiver, filter);
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent within this app process, which is where
     * the permission actions come from.
     */
    private void registerLocalReceiver() {
        // register local receiver to listen for permission state changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        filter.addAction("com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING");
        filter.addAction("com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING");
        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        env.getLocalBroadcastManager().registerReceiver(localReceiver, filter);
    }

    private synchronized void startListening() {
        if (!started) {
            registerSystemReceiver();
            registerLocalReceiver();
            started = true;
            CLog.i(TAG, "Registered AnomalyListener");
        }
    }

    private synchronized void stopListening() {
        if (started) {
            env.getContext().unregisterReceiver(systemReceiver);
            // Both receivers are dropped together, matching the pair registered in startListening.
            env.getLocalBroadcastManager().unregisterReceiver(localReceiver);
            started = false;
            CLog.i(TAG, "Unregistered AnomalyListener");
        }
    }

    /**
     * Returns null until the first connectivity broadcast after listening starts.
     */
    public Device.NetworkState getNetworkState() { return networkStateSubject.getValue(); }

    public void subscribeToNetworkState(Observer<Device.NetworkState> observer) {
        networkStateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public Device.ActivityRecognitionPermissionState getActivityRecognitionPermissionState() {
        // If no value has been published yet, reads the permission synchronously so the first
        // caller gets a current state, not null.
        if (activityRecognitionPermissionSubject.getValue() == null) {
            // first request
            refreshActivityRecognitionPermission();
        }
        return activityRecognitionPermissionSubject.getValue();
    }

    public void subscribeToActivityRecognitionPermissionState(Observer<Device.ActivityRecognitionPermissionState> observer) {
        // Same lazy first read as the getter, so the subscriber's first delivery is the current
        // permission state.
        if (activityRecognitionPermissionSubject.getValue() == null) {
            // first request
            refreshActivityRecognitionPermission();
        }

        activityRecognitionPermissionSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void refreshActivityRecognitionPermission() {
        Device.ActivityRecognitionPermissionState arState = PermissionUtils.getActivityRecognitionPermissionState(env.getContext());
        // Enum values are compared by identity; publishing only on change keeps subscribers from
        // seeing the same state twice in a row.
        if (arState != activityRecognitionPermissionSubject.getValue()) {
            // only notify if we are notifying to a new state
            activityRecognitionPermissionSubject.onNext(arState);
        }
    }

    /**
     * Unlike the activity-recognition state there is no lazy read: this stays null until one of
     * the local permission broadcasts arrives.
     */
    public Device.LocationPermissionState getGPSPermissionState() { return locationPermissionSubject.getValue(); }

    public void subscribeToGPSPermissionState(Observer<Device.LocationPermissionState> observer) {
        locationPermissionSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public Device.BluetoothState getBluetoothState() { return bluetoothStateSubject.getValue(); }

    public void subscribeToBluetoothState(Observer<Device.BluetoothState> observer) {
        bluetoothStateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public Device.GPSProviderChange getLastGPSProviderChange() { return gpsProviderSubject.getValue(); }

    public void subscribeToGPSProviderChanges(Observer<Device.GPSProviderChange> observer) {
        gpsProviderSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public Device.NetlocProviderChange getLastNetlocProviderChange() { return netlocProviderSubject.getValue(); }

    public void subscribeToNetlocProviderChanges(Observer<Device.NetlocProviderChange> observer) {
        netlocProviderSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public Device.WiFiState getWiFiState() { return wifiStateSubject.getValue(); }

    public void subscribeToWiFiState(Observer<Device.WiFiState> observer) {
        wifiStateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * One receiver object is reused across stop and start, so its cached provider states outlive
     * an unregister.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {

        // Null means that provider's state has not been published yet; used only on the
        // pre-Android Q path.
        private Boolean lastGpsState = null;
        private Boolean lastNetlocState = null;

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Called before any handler for each broadcast.
            Sdk.init(context, TAG, intent);
            // The power-save and idle cases compile on every API level, but those actions reach
            // here only where registerSystemReceiver added them.
            switch (intent.getAction()) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    handleProvidersChanged(intent, context);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    handleConnectivityChange(context, intent);
                    break;
                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    handleAirplaneMode(context);
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    handlePowerConnection(context, true);
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    handlePowerConnection(context, false);
                    break;
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                    handlePowerSaveModeChanged(context);
                    break;
                case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                    handleDozeMode(context);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    handleBluetoothState(intent, context);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    // Screen on both marks the device not still and requests a Bluetooth scan;
                    // screen off only marks it not still.
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
                    BtScanBootstraper.get(context).requestScan();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_OFF);
                    break;
                case Intent.ACTION_USER_PRESENT:
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_PRESENT);
                    // User present also records a device event, unlike the two screen actions.
                    env.getEventsManager().record(new DeviceEventTuple(DeviceEvent.USER_PRESENT));
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION: // Wi-Fi tracking
                    handleWifiState(context, intent);
                    break;
                default:
                    CLog.w(TAG, "Unknown intent received in AnomalyListener: " + intent.getAction());
            }
        }

        // A missing extra reads as -1 and stays OFF; for example WIFI_STATE_ENABLING (2) maps to
        // OFF and WIFI_STATE_ENABLED (3) to ON. The subject is updated only when the mapped value
        // differs from the current one.
        private void handleWifiState(Context context, Intent intent) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            Device.WiFiState transformedState = Device.WiFiState.OFF;
            if (state >= 0) {
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    transformedState = Device.WiFiState.ON;
                } else if (state == WifiManager.WIFI_STATE_UNKNOWN) {
                    transformedState = Device.WiFiState.UNKNOWN;
                }
                // WIFI_STATE_DISABLING, WIFI_STATE_DISABLED and WIFI_STATE_ENABLING stay OFF
            }
            if (getWiFiState() != transformedState) {
                wifiStateSubject.onNext(transformedState);
            }
        }

        // Connect and disconnect run the same steps; isConnected only changes the log text.
        // BatteryMonitor.update(true) follows the stillness and trip-detector pokes, and the
        // notify broadcast comes last.
        private void handlePowerConnection(Context context, boolean isConnected) {
            CLog.i(TAG, "Power connection change: " + (isConnected ? "connected" : "disconnected"));
            stillnessDetector.setNotStill(StillnessDetector.Trigger.POWER);
            BgTripReceiver.poke(TAG, context);
            BatteryMonitor.get(context).update(true);
            notifyListeners();
        }

        // Only the settled ON and OFF states trigger work, so turning the radio on (TURNING_ON
        // then ON) acts once. A missing extra reads as -1 and falls to default, which only logs.
        private void handleBluetoothState(Intent intent, Context context) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Device.BluetoothState transformedState = Device.BluetoothState.OFF;
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_OFF:
                    transformedState = state == BluetoothAdapter.STATE_ON ?
                            Device.BluetoothState.ON : Device.BluetoothState.OFF;
                    CLog.i(TAG, "BTLE switched " + (state == BluetoothAdapter.STATE_ON?"on":"off"));
                    // These side effects run on every ON or OFF broadcast, even when the published
                    // state does not change.
                    AnomalyChecker.get(context).checkNow("bt");
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.BLUETOOTH);
                    BtScanBootstraper.get(context).requestScan();
                    TagController.get(context).setBluetoothEnabled(state == BluetoothAdapter.STATE_ON);
                    notifyListeners();

                    // The subject is updated after notifyListeners and only on change, so a
                    // repeated OFF broadcast re-runs the side effects without a new emission.
                    if (transformedState != getBluetoothState()) {
                        bluetoothStateSubject.onNext(transformedState);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_CONNECTING:
                case BluetoothAdapter.STATE_CONNECTED:
                case BluetoothAdapter.STATE_DISCONNECTED:
                case BluetoothAdapter.STATE_DISCONNECTING:
                    // ignore
                    break;
                default:
                    CLog.i(TAG, "Unknown Bluetooth state: " + state);
                    break;
            }
        }

        // Reads the current Doze state rather than any intent extra. A Bluetooth scan is requested
        // only when leaving Doze.
        private void handleDozeMode(Context context) {
            if (BatteryOptimizationUtils.isInDozeMode(env.getContext())) {
                CLog.i(TAG, "DozeMode is on");
                env.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
            } else {
                CLog.i(TAG, "DozeMode is off");
                env.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
                BtScanBootstraper.get(context).requestScan();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void handlePowerSaveModeChanged(Context context) {
            // Guards the body at runtime, since @TargetApi only silences the lint check and does
            // not stop the call on older devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            // Order: anomaly check, a battery snapshot written as a tuple, the power-save
            // handling, then a notify. handlePowerSaveMode also notifies, so listeners normally
            // get two broadcasts for one change.
            AnomalyChecker.get(context).checkNow("power save mode");
            BatteryTuple tuple = BatteryMonitor.get(context).getBatteryTuple();
            CLog.i(TAG, "Received PowerManager.ACTION_POWER_SAVE_MODE_CHANGED tuple=" + tuple);
            TupleWriter.write(tuple);
            handlePowerSaveMode();
            notifyListeners();
        }

        // Records the new airplane state and sends a Bluetooth ping only when it turns on. The
        // anomaly check runs after listeners have been notified.
        private void handleAirplaneMode(Context context) {
            boolean isEnabled = AirplaneModeChecker.get(context).isEnabled();
            CLog.i(TAG, "AirplaneMode is " + (isEnabled ? "on" : "off"));
            env.getEventsManager().record(isEnabled ? DeviceEvent.AIRPLANE_MODE_ON : DeviceEvent.AIRPLANE_MODE_OFF);
            if (isEnabled) {
                BtScanBootstraper.get(context).ping();
            }
            notifyListeners();

            AnomalyChecker.get(context).checkNow("ACTION_AIRPLANE_MODE_CHANGED");
        }

        // A Wi-Fi loss is a previously non-null BSSID that is now null. It is acted on at most
        // once per 120,000 ms: a loss handled at t=1,000,000 sets lastWifiLossTime; after a
        // reconnect, a loss at 1,090,000 (gap 90,000) is skipped and one at 1,130,001 is handled.
        private void handleConnectivityChange(Context context, Intent intent) {
            String bssid =  ConnectionManager.get(context).getWiFiBssid();
            if (lastBssid != null && bssid == null) {
                // react to a WiFi loss at most once every two minutes
                bssid = null;
                long now = SystemClock.elapsedRealtime();
                if (now - lastWifiLossTime > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i(TAG, "CONNECTIVITY_ACTION: lost WiFi");
                    BtScanBootstraper.get(context).onWifiLost();
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.NETWORK);

                    Intent bgTriggerIntent = new Intent("com.talvario.bgtripdetector.action.ACTION_WIFI");
                    // setClass makes the broadcast explicit, so it goes only to BgTripReceiver in
                    // this app.
                    bgTriggerIntent.setClass(env.getContext(), BgTripReceiver.class);
                    env.getContext().sendBroadcast(bgTriggerIntent);
                    lastWifiLossTime = now;
                }
            }
            // Updated even when a loss was throttled, so a skipped loss is not retried on the next
            // broadcast; only a new connect-then-lose cycle triggers again.
            lastBssid = bssid;

            // Without the extra this reads CONNECTED. The state is published on every broadcast
            // with no change check, so subscribers can see repeated values.
            boolean lostNetwork = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            networkStateSubject.onNext(lostNetwork ? Device.NetworkState.DISCONNECTED : Device.NetworkState.CONNECTED);

        }

        private void handleProvidersChanged(Intent intent, Context context) {
            CLog.i(TAG, "Location providers changed");

            // From Android Q the intent names the provider that changed. Any provider other than
            // gps, such as network or fused, is reported on the netloc subject, and the current
            // state is published even if unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String providerName = intent.getStringExtra(LocationManager.EXTRA_PROVIDER_NAME);

                boolean providerEnabled = locationManager.isProviderEnabled(providerName);

                if (providerEnabled) {
                    if (providerName.equals(LocationManager.GPS_PROVIDER)) {
                        gpsProviderSubject.onNext(Device.GPSProviderChange.ENABLED);
                    } else {
                        netlocProviderSubject.onNext(Device.NetlocProviderChange.ENABLED);
                    }
                } else {
                    if (providerName.equals(LocationManager.GPS_PROVIDER)) {
                        gpsProviderSubject.onNext( Device.GPSProviderChange.DISABLED);
                    } else {
                        netlocProviderSubject.onNext( Device.NetlocProviderChange.DISABLED);
                    }
                }
            } else {
                // Before Q the intent does not name the provider, so both are queried. The first
                // broadcast publishes both states; afterwards a subject is published only when its
                // cached state flips, and the first-time block already syncs the cache, so it
                // never publishes twice for one broadcast.
                boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetlocProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // publish the first time state
                if (lastGpsState == null) {
                    lastGpsState = isGpsProviderEnabled;
                    gpsProviderSubject.onNext(lastGpsState ? Device.GPSProviderChange.ENABLED : Device.GPSProviderChange.DISABLED);
                }
                if (lastNetlocState == null) {
                    lastNetlocState = isNetlocProviderEnabled;
                    netlocProviderSubject.onNext(lastNetlocState ? Device.NetlocProviderChange.ENABLED : Device.NetlocProviderChange.DISABLED);
                }

                if (lastGpsState != isGpsProviderEnabled) {
                    lastGpsState = isGpsProviderEnabled;
                    gpsProviderSubject.onNext(lastGpsState ? Device.GPSProviderChange.ENABLED : Device.GPSProviderChange.DISABLED);
                }
                if (lastNetlocState != isNetlocProviderEnabled) {
                    lastNetlocState = isNetlocProviderEnabled;
                    netlocProviderSubject.onNext( lastNetlocState ? Device.NetlocProviderChange.ENABLED : Device.NetlocProviderChange.DISABLED);
                }
            }

            // These follow-ups run for every provider change on either API path.
            AnomalyChecker.get(context).checkNow("location");

            BtScanBootstraper.get(context).requestScan();
            stillnessDetector.setNotStill(StillnessDetector.Trigger.LOCATION_PROVIDER);
            BgTripReceiver.bootstrap(TAG, context);
            notifyListeners();
        }

    };

    /**
     * Each location action maps to a fixed permission state; the activity-recognition action
     * re-reads the actual permission instead of trusting the broadcast.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                    locationPermissionSubject.onNext(Device.LocationPermissionState.ALWAYS);
                    break;
                case "com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING":
                    locationPermissionSubject.onNext(Device.LocationPermissionState.WHEN_IN_USE);
                    break;
                case "com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING":
                    locationPermissionSubject.onNext(Device.LocationPermissionState.PERMISSION_DENIED);
                    break;
                case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                    refreshActivityRecognitionPermission();
                    break;
                default:
                    CLog.w(TAG, "Local broadcast receiver received unexpected intent: " + intent.getAction());
                    // Only an action outside the registered filter can reach here, and it
                    // publishes SYSTEM_DISABLED for location.
                    locationPermissionSubject.onNext(Device.LocationPermissionState.SYSTEM_DISABLED);
                    break;
            }
        }
    };

    /**
     * A null result means power-save state cannot be read: the method returns before recording an
     * event, notifying or rechecking the battery.
     */
    private void handlePowerSaveMode() {
        Boolean isInPowerSaveMode = BatteryOptimizationUtils.getIsPowerSaveMode(env.getContext());
        if (isInPowerSaveMode == null) {
            CLog.e(TAG, "Power Save Mode unavailable");
            return;
        }
        BatteryMonitor bm = BatteryMonitor.get(env.getContext());
        env.getEventsManager().record(isInPowerSaveMode ? DeviceEvent.POWER_SAVE_MODE_ON : DeviceEvent.POWER_SAVE_MODE_OFF);
        if (isInPowerSaveMode) {
            CLog.i(TAG, "Power Save Mode Activated");
            BatteryTuple ltd = bm.getBatteryTuple();
            // show the suspended notification only when the battery is not low
            if(ltd != null && ltd.level >= 50 && !bm.isCharging()) {
                ServiceNotifier.get(env.getContext()).show(ServiceNotificationType.SUSPENDED_POWER_SAVE, -1);
            }
        } else {
            // Leaving power-save mode always removes the notification, whether or not it was
            // shown.
            ServiceNotifier.get(env.getContext()).remove(ServiceNotificationType.SUSPENDED_POWER_SAVE);
        }
        notifyListeners();
        // The battery recheck runs after listeners are notified.
        bm.recheck();
    }
}
