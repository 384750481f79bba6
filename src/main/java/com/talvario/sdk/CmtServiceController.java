/*
 * Runs a background drive-recording service by funnelling broadcasts, start commands and its own
 * timers onto one dedicated handler thread, so that recording state changes happen one at a time.
 * The first message handled on that thread does the one-time setup: engine listeners, detector
 * configuration, the heartbeat and the first background timeout. After that, START_STOP_CHANGE
 * intents move recording between HIGH and LOW: they start or stop the trip, the tick schedulers,
 * the monitors and live tracking. The service state is computed on the handler thread and handed
 * to the listener on the main thread. Repeating messages keep the service alive or let it stop
 * itself.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Printer;

import com.talvario.FilterEngine.EngineEventListener;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.RootUtil;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Owns a set of collaborators and a ServiceHandler. Almost all of its work is done inside that
 * inner handler; the outer class mainly builds the parts, registers the receivers and exposes
 * accessors.
 */
public class CmtServiceController {

    /**
     * Base unit for the heartbeat period, the active-trip ping, high-rate location windows and the
     * background timeout.
     */
    public static final long ONE_MINUTE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * The message "what" codes used on serviceHandler. Each is distinct so that removeMessages can
     * cancel one kind of pending work, such as the heartbeat, without touching the others.
     */
    private static final int SERVICE_MESSAGE_HEARTBEAT = 9001;
    private static final int SERVICE_MESSAGE_BACKGROUND_TIMEOUT = 9002;
    private static final int SERVICE_MESSAGE_IN_TRIP_PING = 9003;
    private static final int SERVICE_MESSAGE_TAG_SENSED_TIMEOUT = 9004;
    private static final int SERVICE_MESSAGE_ON_START_COMMAND = 9005;
    private static final int SERVICE_MESSAGE_ON_INTENT_RECEIVED = 9006;
    private static final int SERVICE_MESSAGE_ON_AUTH = 9007;
    private static final int SERVICE_MESSAGE_ON_NO_AUTH = 9008;
    private static final int SERVICE_MESSAGE_NOTIFY_WATCHDOG = 9009;
    private static final int SERVICE_MESSAGE_ACTIVE_TRIP_PING = 9010;

    /**
     * Elapsed-realtime stamp taken in the constructor; destroy subtracts it from the shutdown time
     * to log how long the controller ran.
     */
    private long time_startup = 0;
    /**
     * Elapsed-realtime of the last onStartCommand that carried an action. The background-timeout
     * check uses it to keep the service alive for 30 seconds after such a command.
     */
    private long lastIntentTime = 0;

    private final CoreEnv env;
    private final CmtServiceListener listener;
    /**
     * Holds the ServiceWatchdog. It is told when the service is started, through the delayed
     * NOTIFY_WATCHDOG message, and when the service stops itself.
     */
    private final ServiceWatchdog driveDetectorController;
    private final AppAnalyticsManager analytics;
    private final TagController tagController;
    private final DriveDb driveDb;
    private final NetworkCheckManager networkCheckManager;

    private final ScreenStateTracker screenStateTracker;

    private final TripMonitor tripMonitor;

    /**
     * Holds the PhoneOnlyStartDetector. Here it is used only to log each START_STOP_CHANGE.
     */
    private final PhoneOnlyStartDetector startStopLogger;

    private final DriveLifecycleManager driveLifecycleManager;
    private final CmtLocationManager locationManager;
    private final FleetScheduleManager fleetScheduleManager;

    private final ImpactManager impactDetector;
    private final AnomalyChecker anomalyChecker;

    private final Syncher syncher;

    private final StillnessDetector stillnessDetector;

    private final StandbyModeManager standbyModeManager;

    private final BatteryMonitor batteryMonitor;

    private final BtScanBootstraper btScanBootstraper;
    private final TickUploader tickUploader;

    private final LiveTracker liveTracker;

    /**
     * Main-thread handler. Listener callbacks (state changes and redisplays) are posted through
     * it, so the listener is never called from the service thread.
     */
    private final Handler mainHandler;

    /**
     * Two schedulers that start when recording goes HIGH, tick on each in-drive heartbeat and stop
     * when recording goes LOW or the device is deregistered.
     */
    private final TickScheduler tripTickScheduler;
    private final TickScheduler idleTickScheduler;

    /**
     * Holds the ServiceManager. Handler initialization calls its onServiceLaunched once, at the
     * end.
     */
    private final ServiceManager serviceWatchdog;
    private final NonStartManager nonStartManager;
    private final MessageLogger messageLogger;
    private final ServiceHandler serviceHandler;

    /**
     * Guards unregisterReceivers so that calling shutdown twice does not unregister the receivers
     * a second time.
     */
    private boolean receiversRegistered = false;

    /**
     * Last memory percentage reported by buildMemorySummary. It starts at -1, a value the
     * percentage formula cannot produce for normal memory info, so the first call always builds a
     * summary.
     */
    private int lastMemoryPercent = -1;

    /**
     * Last trim level handled by onTrimMemory. It starts at -1 so the first level received is
     * always processed.
     */
    private int lastTrimLevel = -1;

    /**
     * Stores the injected collaborators, then builds the service thread, its handler and the
     * looper logger, and registers the receivers last.
     */
    public CmtServiceController(
            CoreEnv core_env,
            CmtServiceListener listener,
            ServiceWatchdog detectorController,
            AppAnalyticsManager analyticsManager,
            TagController tagController,
            DriveDb driveDb,
            NetworkCheckManager networkCheckManager,
            ScreenStateTracker screenStateTracker,
            TripMonitor tripMonitor,
            PhoneOnlyStartDetector phoneOnlyStartDetector,
            DriveLifecycleManager driveLifecycleManager,
            CmtLocationManager locationManager,
            FleetScheduleManager fleetScheduleManager,
            ImpactManager impactDetector,
            AnomalyChecker anomalyChecker,
            Syncher syncher,
            StillnessDetector stillnessDetector,
            StandbyModeManager standbyModeManager,
            BatteryMonitor batteryMonitor,
            BtScanBootstraper btScanBootstraper,
            TickUploader tickUploader,
            LiveTracker liveTracker,
            TickScheduler tripTicks,
            TickScheduler idleTicks,
            ServiceManager serviceManagerScheduler,
            NonStartManager nonStartManager) {
        this.env = core_env;
        this.listener = listener;
        this.driveDetectorController = detectorController;
        this.analytics = analyticsManager;
        this.tagController = tagController;
        this.driveDb = driveDb;
        this.networkCheckManager = networkCheckManager;
        this.screenStateTracker = screenStateTracker;
        this.tripMonitor = tripMonitor;
        this.startStopLogger = phoneOnlyStartDetector;
        this.driveLifecycleManager = driveLifecycleManager;
        this.locationManager = locationManager;
        this.fleetScheduleManager = fleetScheduleManager;
        this.impactDetector = impactDetector;
        this.anomalyChecker = anomalyChecker;
        this.syncher = syncher;
        this.stillnessDetector = stillnessDetector;
        this.standbyModeManager = standbyModeManager;
        this.batteryMonitor = batteryMonitor;
        this.btScanBootstraper = btScanBootstraper;
        this.tickUploader = tickUploader;
        this.liveTracker = liveTracker;
        this.tripTickScheduler = tripTicks;
        this.idleTickScheduler = idleTicks;
        this.serviceWatchdog = serviceManagerScheduler;
        this.nonStartManager = nonStartManager;
        // Bound to the main looper explicitly, so it targets the main thread whichever thread
        // constructs the controller.
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Uses elapsed realtime, which includes deep sleep, so the run duration logged at destroy
        // counts time the device slept.
        time_startup = Clock.elapsedRealtime();

        // The thread is started before getLooper is called. HandlerThread.getLooper waits until
        // the thread's looper exists, so ServiceHandler always receives a live looper.
        HandlerThread st = new HandlerThread("CmtServiceThread");
        st.start();
        // Created before the handler so it can be installed as the looper's Printer on the next
        // lines.
        this.messageLogger = new MessageLogger();
        this.serviceHandler = new ServiceHandler(st.getLooper());
        // With message logging set, the Looper calls println with a ">>>" line before each message
        // it dispatches and a "<<<" line after it; MessageLogger uses this to time each message.
        serviceHandler.getLooper().setMessageLogging(messageLogger);
        // Comes last because globalReceiver is registered with serviceHandler as its scheduler, so
        // the handler must already exist. Both receiver fields are set by instance initializers,
        // which run before this constructor body.
        registerReceivers();
    }

    /**
     * Production factory. It builds the default environment from a Context and takes most
     * collaborators from their get or getInstance accessors before passing everything to the
     * constructor.
     */
    public static CmtServiceController create(
            Context context,
            CmtServiceListener listener) {
        CoreEnv env = new DefaultCoreEnv(context);
        // One BluetoothScanConfig instance is shared by BtScanBootstraper and the TagScanPolicy
        // given to the drive lifecycle manager.
        BluetoothScanConfig bluetoothScanConfig = new BluetoothScanConfig(context);
        AppAnalyticsManager analytics = new AppAnalyticsManager(context);
        TagController tagController = TagController.get(context);
        DriveDb driveDb = DriveDb.get(context);
        NetworkCheckManager networkCheckManager = NetworkCheckManager.get(context);
        ScreenStateTracker screenStateTracker = ScreenStateTracker.get(context);
        PhoneOnlyStartDetector phoneOnlyStartDetector =
                PhoneOnlyStartDetector.getInstance(context);
        Syncher syncher = Syncher.get(context);
        StillnessDetector stillnessDetector = StillnessDetector.get(context);
        StandbyModeManager standbyModeManager = StandbyModeManager.get(context);
        BatteryMonitor batteryMonitor = BatteryMonitor.get(context);
        CmtLocationManager locationManager = CmtLocationManager.get(env);
        FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(context);
        ImpactManager impactDetector = ImpactManager.get(env);
        AnomalyChecker anomalyChecker = AnomalyChecker.get(context);
        BtScanBootstraper btScanBootstraper = BtScanBootstraper.get(env, bluetoothScanConfig);
        TickUploader tickUploader = TickUploader.get(context);
        LiveTracker liveTracker = LiveTracker.get(env);

        // The trip and idle schedulers differ only in the second constructor argument and share
        // the environment's events manager.
        TickScheduler tripTickScheduler =
                new TickScheduler(context, 1, env.getEventsManager());
        TickScheduler idleTickScheduler =
                new TickScheduler(context, 4, env.getEventsManager());

        // The only collaborator built with new here rather than taken from a shared accessor; it
        // gets its dependencies directly.
        DriveLifecycleManager drivelifecycleManager =
                new DriveLifecycleManager(
                        phoneOnlyStartDetector,
                        TagScanPolicy.get(env, bluetoothScanConfig),
                        batteryMonitor,
                        env.getConnectionManager(),
                        AirplaneModeChecker.get(context),
                        env.getLocalBroadcastManager(),
                        env.getEventsManager(),
                        DriveDetectorConfig.getInstance(context));

        return new CmtServiceController(
                env,
                listener,
                ServiceWatchdog.getInstance(context),
                analytics,
                tagController,
                driveDb,
                networkCheckManager,
                screenStateTracker,
                TripMonitor.get(env),
                phoneOnlyStartDetector,
                drivelifecycleManager,
                locationManager,
                fleetScheduleManager,
                impactDetector,
                anomalyChecker,
                syncher,
                stillnessDetector,
                standbyModeManager,
                batteryMonitor,
                btScanBootstraper,
                tickUploader,
                liveTracker,
                tripTickScheduler,
                idleTickScheduler,
                ServiceManager.getInstance(env),
                NonStartManager.get(env));
    }

    // receivers
    private void registerReceivers() {

        // use Context so we get all the actions
        // (the local broadcast manager won't pick up system actions such as screen on/off)
        IntentFilter filter = new IntentFilter();
        // System-wide actions that a local broadcast manager cannot see, so they need a Context
        // registration.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The four-argument registerReceiver with a Handler scheduler runs onReceive on that
        // handler's thread. The null permission means broadcasters need no permission to reach
        // this receiver.
        env.getContext().registerReceiver(globalReceiver, filter, null, serviceHandler);

        // in-app broadcasts go through the local broadcast manager
        IntentFilter localFilter = new IntentFilter();
        // In-app actions. Each one arrives on localReceiver and is turned into an
        // ON_INTENT_RECEIVED message.
        localFilter.addAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
        localFilter.addAction("com.talvario.action.ACTION_TRIP_START_DETECTED");
        localFilter.addAction("action.ACTION_BATTERY_STATUS");
        localFilter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
        localFilter.addAction("com.talvario.action.ACTION_UI_SETTING_CHANGED");
        localFilter.addAction("com.talvario.action.CURRENT_DRIVE_LABELED");
        localFilter.addAction("com.talvario.action.APP_FOREGROUND");
        localFilter.addAction("com.talvario.action.LOG_USER_ACTION");
        localFilter.addAction("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
        localFilter.addAction("com.talvario.action.START_STOP_CHANGE");
        localFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        localFilter.addAction("com.talvario.action.ACTION_NOTIFY_LISTENER");
        localFilter.addAction("com.talvario.action.ACTION_STOP_SERVICE");
        localFilter.addAction("com.talvario.action.ACTION_BT_AUTO");
        localFilter.addAction("com.talvario.action.TAG_CONNECTED");
        // LocalBroadcastManager delivers asynchronous broadcasts on the main thread, which is why
        // localReceiver re-posts each intent to the service thread.
        env.getLocalBroadcastManager().registerReceiver(localReceiver, localFilter);

        // Set only after both registrations succeed, so unregisterReceivers never tries to undo a
        // half-finished registration.
        receiversRegistered = true;
    }

    /** Registered with the local broadcast manager; forwards intents to the service thread */
    private final BroadcastReceiver localReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Wraps the intent in a message, so it is handled in order with the timers,
                    // after the abort check and after first-message initialization.
                    Message msg = Message.obtain();
                    msg.what = SERVICE_MESSAGE_ON_INTENT_RECEIVED;
                    msg.obj = intent;
                    serviceHandler.sendMessage(msg);
                }
            };

    /** Registered as global receiver for OS-wide messages; runs on the service thread */
    private final BroadcastReceiver globalReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This already runs on the service thread, because the receiver was registered
                    // with serviceHandler as its scheduler. Since it calls handleIntent directly
                    // instead of posting a message, the aborting check and first-message
                    // initialization in handleMessage do not apply to these intents.
                    serviceHandler.handleIntent(intent);
                }
            };

    /**
     * Unregisters both receivers once and clears the flag, so a second call does nothing.
     */
    private void unregisterReceivers() {
        if (receiversRegistered) {
            env.getLocalBroadcastManager().unregisterReceiver(localReceiver);
            env.getContext().unregisterReceiver(globalReceiver);
            receiversRegistered = false;
        }
    }

    /**
     * Runs on the caller's thread. Receivers come off first so no new intents arrive; then destroy
     * does the one-time teardown. After that all pending messages are removed and the looper
     * quits; quitSafely lets a message already being dispatched finish.
     */
    public void shutdown() {
        unregisterReceivers();
        serviceHandler.destroy();
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quitSafely();
    }

    /** Returns null when the available memory percentage hasn't changed since the last call. */
    private String buildMemorySummary() {
        // Returns a one-line memory summary in megabytes, null when the available percentage
        // matches the previous call, or the exception message if the memory query throws.
        try {
            ActivityManager activityManager =
                    (ActivityManager) env.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);

            // The float division happens before scaling. For example, 1.5 GB available out of 6 GB
            // gives 0.25 × 100 = 25, and the cast to int then drops any fraction.
            int pctAvail = (int) ((float) memInfo.availMem / memInfo.totalMem * 100.0F);

            // A repeated percentage suppresses the summary, so onTrimMemory then logs the text
            // "null" after the level name.
            if (pctAvail == lastMemoryPercent) {
                return null;
            }

            // Stored before the string is built, so the next call compares against this reading.
            lastMemoryPercent = pctAvail;
            // Each byte count is divided by 1048576 (1024 × 1024) to give whole megabytes, rounded
            // down.
            String summary =
                    "avail="
                            + (memInfo.availMem / 1048576L)
                            + " lowMemory="
                            + memInfo.lowMemory
                            + " threshold="
                            + (memInfo.threshold / 1048576L)
                            + " totalMem="
                            + (memInfo.totalMem / 1048576L)
                            + " pct="
                            + pctAvail;
            return summary;
        } catch (Exception e) {
            CLog.e("TelematicsManager", "getMemorySummary", e);
            // The caller still gets a string to log, which is the exception message; that message
            // may itself be null.
            return e.getMessage();
        }
    }

    /**
     * A Printer attached to the service looper. It collects the event names recorded during one
     * dispatched message and logs a warning with them when that message takes longer than one
     * second.
     */
    public class MessageLogger implements Printer {
        /**
         * Holds the event names added by recordEvent for the message now running. It is cleared at
         * each dispatch start. Both additions and println run on the service thread, so the list
         * is not locked.
         */
        private final List<String> messages = new ArrayList<>();
        private long eventStartTime;

        private MessageLogger() {}

        /**
         * Called through recordEvent while a message is being handled, so the names belong to the
         * dispatch that the next "<<<" line closes.
         */
        public void addMessage(String msg) {
            messages.add(msg);
        }

        @Override
        public void println(String x) {
            long now = Clock.uptimeMillis();
            // A ">>>" line marks the start of a dispatch: the previous message's names are dropped
            // and the timer restarts.
            if (x.startsWith(">>>")) {
                messages.clear();
                eventStartTime = Clock.uptimeMillis();
            } else if (x.startsWith("<<<")) {
                // For example, a dispatch that starts at uptime 10000 ms and ends at 11500 ms
                // takes 1500 ms. That is over the 1000 ms limit, so the warning lists every event
                // recorded in that message.
                long duration = now - eventStartTime;
                if (duration > 1000L) {
                    CLog.w("TelematicsManager", "Long running event: " + duration + " ms: " + messages);
                }
            } else {
                // Any line without either prefix is logged as an error rather than timed.
                CLog.e("TelematicsManager", "Unexpected msg: " + x);
            }
        }
    }

    /**
     * Handler on the service thread. It owns the wake lock, the trip recorder and the flags for
     * authentication, country and UI changes, and dispatches every message and intent the
     * controller handles.
     */
    public class ServiceHandler extends Handler {
        /**
         * Not reference-counted, so a single release frees it however many times it was acquired.
         * Every acquire in this class passes a timeout.
         */
        private final PowerManager.WakeLock wakeLock;
        private final TripRecorder tripRecorder;

        /**
         * Set after onLooperPrepared has run on the first message handled, so the one-time setup
         * happens on the service thread and only once.
         */
        private boolean initialized = false;
        /**
         * Read and written only while holding the outer controller's monitor. Once it is true,
         * handleMessage drops every message and destroy returns at once.
         */
        private boolean aborting = false;
        /**
         * True while the filter engine is in high-rate mode. enableHighRate and disableHighRate
         * flip it under this handler's own monitor, which keeps each of them idempotent.
         */
        public boolean loopStarted;
        /**
         * Taken from the user manager at construction. After that it changes only through ON_AUTH
         * and ON_NO_AUTH messages, so it changes in order with the other messages.
         */
        private boolean authenticated = false;
        /**
         * Set by checkPasscodeState when a non-empty api_key is stored; it is reported in the
         * launch log line.
         */
        private boolean passcoded = false;
        /**
         * Starts true. The heartbeat compares it with the connection manager's country check and
         * logs and records each transition. Every start/stop change resets it to true.
         */
        private boolean validCountry = true;
        /**
         * Set when the UI settings change. While it is set, the background timeout skips the
         * 30-second grace after a start command. It is cleared whenever the timeout reschedules
         * itself.
         */
        private boolean uiSettingChanged = false;
        /**
         * The non-start reasons sent with the last delivered state. They are compared so that a
         * change of reasons while SUSPENDED still notifies the listener. Read and written on the
         * main thread through notifyStateChange.
         */
        private List<NonStartReasons> lastNonStartReasons = null;

        /**
         * Builds the wake lock and trip recorder and subscribes to auth-token changes. Any real
         * auth change is turned into a message instead of being applied here.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
            PowerManager pm =
                    (PowerManager) env.getContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off.
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelematicsManager:SERVICE");
            this.wakeLock.setReferenceCounted(false);
            // The initial value; later changes arrive through the subscription below.
            this.authenticated = env.getUserManager().isAuthenticated();
            this.tripRecorder =
                    new TripRecorder(
                            env,
                            networkCheckManager,
                            driveDb,
                            InterruptedTripManager.getInstance(env.getContext()));
            // The observer may run on any thread, so it only compares and posts; the flag itself
            // is written later on the service thread.
            env.getUserManager()
                    .subscribe(
                            new OnNextObserver<Long>() {
                                @Override
                                public void onNext(Long tokenId) {
                                    // A token id above zero counts as authenticated. For example,
                                    // token 0 while the flag is true sends ON_NO_AUTH, and a
                                    // repeated positive token while already authenticated sends
                                    // nothing.
                                    boolean auth = tokenId > 0;
                                    if (auth != authenticated) {
                                        serviceHandler.sendEmptyMessage(auth ? SERVICE_MESSAGE_ON_AUTH : SERVICE_MESSAGE_ON_NO_AUTH);
                                    }
                                }
                            });
        }

        /**
         * One-time setup, run on the service thread just before the first message is handled:
         * engine listeners, raw mode off, checks, detector settings, heartbeat, sync, background
         * timeout, state publication and watchdog notices.
         */
        private void onLooperPrepared() {
            // set up the telematics engine listeners
            env.getFilterEngine()
                    .setListeners(
                            ServiceHandler::onDuplicateEngine,
                            new EngineEventListener() {
                                @Override
                                public int onTagImpactEvent(String tripid) {
                                    CLog.i("TelematicsManager", "onTagImpactEvent****");
                                    return 0;
                                }

                                @Override
                                public int onEngineEvent(int data, int param) {
                                    // An event code of 7 is logged with its parameter; every code
                                    // returns 0 and nothing else is done here.
                                    if (data == 7) {
                                        CLog.i("TelematicsManager", "phone-only impact event " + param);
                                    }
                                    return 0;
                                }

                                // Phone impact data is dropped for tag-based detectors (TAG and
                                // EXTERNAL_WITH_TAG). For other detectors it is broadcast as a
                                // phone-only impact only when phone-only upload is enabled.
                                @Override
                                public int onPhoneImpactEvent(String event) {
                                    CLog.i("TelematicsManager", "Impact data: " + event);

                                    // tag users (Tag, or External Detection with a tag)
                                    // ignore phone impact events
                                    DriveDetectorType detectorType = env.getConfiguration().getActiveDriveDetector();
                                    if ((detectorType == DriveDetectorType.EXTERNAL_WITH_TAG)
                                            || (detectorType == DriveDetectorType.TAG)) {
                                        CLog.i(
                                                "TelematicsManager",
                                                "Received phone impact event but muting"
                                                        + " because tag user.");
                                    } else {
                                        if (InternalConfiguration.get().isPhoneOnlyUploadEnabled()) {
                                            CLog.i(
                                                    "TelematicsManager",
                                                    "Received phone impact event and sending data to"
                                                            + " server.");
                                            Intent intent =
                                                    new Intent("com.talvario.action.ACTION_PHONE_ONLY_IMPACT");
                                            intent.putExtra(
                                                    "com.talvario.EXTRA_PHONE_ONLY_IMPACT_DATA", event);
                                            env.getLocalBroadcastManager().sendBroadcast(intent);
                                        } else {
                                            CLog.i(
                                                    "TelematicsManager",
                                                    "Received phone impact event, not sending data to"
                                                            + " server.");
                                        }
                                    }
                                    CLog.i("TelematicsManager", "onPhoneImpactEvent " + event);
                                    return 0;
                                }
                            });

            // Raw mode starts off. A HIGH start/stop change later sets it from the raw-mode tuple
            // the trip recorder creates for the new drive.
            boolean eventMonitorShouldDebugIntoLogs = false;
            env.getFilterEngineWrapper().setRawMode(eventMonitorShouldDebugIntoLogs);

            anomalyChecker.checkNetworkEnvironmentNow(false);

            // Runs before the launch log so that passcoded is already set when it is printed.
            checkPasscodeState();

            // apply the active drive detector
            reinitializeDetector();

            // start the heartbeat
            serviceHandler.sendEmptyMessageDelayed(SERVICE_MESSAGE_HEARTBEAT, ONE_MINUTE_MS);

            stillnessDetector.setNotStill(StillnessDetector.Trigger.SERVICE_LAUNCH);

            // Asks the syncher to run and only logs whether it wants a reschedule.
            syncher.poke(
                    new SyncCallback() {
                        @Override
                        public void finished(boolean needReschedule) {
                            CLog.i("TelematicsManager", "syncher finished needsReschedule=" + needReschedule);
                        }
                    });

            CLog.i(
                    "TelematicsManager",
                    "onLooperPrepared app_version="
                            + env.getConfiguration().getAppVersion()
                            + " sdk_version="
                            + env.getConfiguration().getSdkVersion()
                            + " userid="
                            + env.getUserManager().getUserID()
                            + " deviceid="
                            + StringUtils.getShortenedString(env.getConfiguration().getDeviceID())
                            + " isPasscoded="
                            + passcoded
                            + " standby="
                            + standbyModeManager.isInStandby()
                            + " still="
                            + stillnessDetector.isStill()
                            + " "
                            + (authenticated ? "AUTH" : "NOAUTH"));
            // Arms the 60-second background timeout, which decides later whether the service keeps
            // running.
            scheduleBackgroundTimeout(true);

            BgTripReceiver.poke("TelematicsManager", env.getContext());
            anomalyChecker.checkNow("looper");

            // A fresh state is computed and posted only if the listener's last state is neither
            // ACTIVE_RECORDING nor ACTIVE_SEARCHING; otherwise that state is left as it is.
            ServiceState oldState = listener.getServiceState();
            if ((oldState != ServiceState.ACTIVE_RECORDING)
                    && (oldState != ServiceState.ACTIVE_SEARCHING)) {
                notifyCurrentState();
            }

            // Announces that the service is running; destroy sends the matching false.
            broadcastServiceRunning(true);

            btScanBootstraper.ping();

            serviceWatchdog.onServiceLaunched();

            // tell the watchdog shortly after launch that the service is running
            this.sendEmptyMessageDelayed(
                    SERVICE_MESSAGE_NOTIFY_WATCHDOG,
                    15 * DateUtils.SECOND_IN_MILLIS);
        }

        /**
         * Called by the filter engine when it detects a second engine thread. It logs the event
         * and returns true to the engine.
         */
        private static boolean onDuplicateEngine() {
            Log.e("TelematicsManager", "Duplicate engine thread detected.. aborting");
            return true;
        }

        /** Redisplays the last known state on the listener */
        private void redisplayState() {
            // Re-sends the listener's own last state without recomputing it. A null state means
            // none has been posted yet, so there is nothing to send. Runs on the main thread
            // through scheduleRedisplay.
            ServiceState state = listener.getServiceState();
            if (state != null) {
                CLog.i("TelematicsManager", "notifyListener: redisplay " + state);
                listener.onStateChanged(state);
            } else {
                CLog.w("TelematicsManager", "notifyListener: redisplay failure because no prior state");
            }
        }

        /**
         * Computes the state on the service thread, reads the current non-start reasons and posts
         * both to the main thread. Whether the listener is called is decided there by
         * notifyStateChange.
         */
        private void notifyCurrentState() {
            ServiceState newState = computeServiceState();
            List<NonStartReasons> nonStartReasons = nonStartManager.getNonStartReasons();
            postStateChange(newState, nonStartReasons);
        }

        /** Tears down the service state; runs at most once. */
        private void destroy() {
            synchronized (CmtServiceController.this) {
                if (aborting) {
                    return;
                }
                aborting = true;
            }
            long time_shutdown = Clock.elapsedRealtime();
            CLog.i("TelematicsManager", "onDestroy start, ran for " + (time_shutdown - time_startup));

            // Drops the engine rate and clears loopStarted first. That step takes a one-minute
            // wake lock, which the release just below frees straight away.
            serviceHandler.disableHighRate();

            if ((wakeLock != null) && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // An active drive is ended and the recording level reapplied. Because the drive flag
            // is already cleared, activateRecordingLevel takes the LOW path with FORCED; location
            // is then stopped altogether.
            if (CmtService.isInDrive()) {
                CmtService.stopDrive();
                activateRecordingLevel(DriveStartStopMethod.FORCED);
            }
            locationManager.stop();
            broadcastServiceRunning(false);
            ServiceUtils.unregister("TelematicsManager", env.getContext());
            TagController.disconnectActiveTag();
            // Clearing the listeners stops further engine callbacks into this handler.
            env.getFilterEngine().setListeners(null, null);
            DebugUtils.toast(env.getContext(), "TelematicsManager", "Stopped Driving Monitor", false);
            CLog.i("TelematicsManager", "onDestroy finished");
        }

        /** Rebroadcast the most recently known ServiceState to the listener */
        private void scheduleRedisplay() {
            // Posts redisplayState to the main thread so the listener is called there.
            mainHandler.post(
                    () -> {
                        redisplayState();
                    });
        }

        /**
         * Sets the phone-only flag and tag activity from the configured detector when drive
         * detection is active. When detection is off, it also stops any active drive.
         */
        private void reinitializeDetector() {
            DriveDetectorType detector = env.getConfiguration().getActiveDriveDetector();
            boolean mSettingsActive = env.getUserManager().isDriveDetectionActive();

            // update configuration in response to detector change
            CLog.i(
                    "TelematicsManager",
                    "reinitializeDrivingDetector detector="
                            + detector
                            + " isDetectionActive="
                            + mSettingsActive
                            + " inDrive="
                            + CmtService.isInDrive()
                            + " "
                            + (authenticated ? "AUTH" : "NOAUTH"));

            // TAG and EXTERNAL_WITH_TAG turn tag activity on and phone-only off. PHONE_ONLY does
            // the reverse. Every other detector turns both off.
            if (mSettingsActive) {
                if (detector == DriveDetectorType.TAG || detector == DriveDetectorType.EXTERNAL_WITH_TAG) {
                    driveLifecycleManager.setPhoneOnlyEnabled(false);

                    tagController.setActive(true);
                } else if (detector == DriveDetectorType.PHONE_ONLY) {
                    driveLifecycleManager.setPhoneOnlyEnabled(true);

                    tagController.setActive(false);
                } else {
                    driveLifecycleManager.setPhoneOnlyEnabled(false);
                    tagController.setActive(false);
                }

            } else {
                // The stop is not applied inline. A FORCED stop change is queued behind the
                // current message, so it runs through the normal LOW path of START_STOP_CHANGE,
                // including its duplicate check.
                if (CmtService.isInDrive()) {
                    CLog.i("TelematicsManager", "Stopping active trip");
                    env.getEventsManager().record(DeviceEvent.TRIP_INTERRUPTED);
                    sendStartStopChange(DriveStartStopMethod.FORCED);
                }

                driveLifecycleManager.setPhoneOnlyEnabled(false);
                tagController.setActive(false);
            }
        }

        /**
         * Idempotent: once loopStarted is true, later calls return at once, so the wake lock
         * timeout is not extended again until disableHighRate runs.
         */
        private synchronized void enableHighRate() {
            if (loopStarted) {
                return;
            }

            // Four-minute wake lock. During a drive each heartbeat takes a new four-minute lock,
            // so the CPU stays awake as long as heartbeats keep arriving.
            this.wakeLock.acquire(4 * DateUtils.MINUTE_IN_MILLIS);

            // The engine rate is 1 only when phone telematics logging is enabled and 0 otherwise;
            // loopStarted becomes true in both cases.
            final int rate =
                    AppConfiguration.isPhoneTelematicsLoggingEnabled() ? 1 : 0;
            env.getFilterEngine().setRate(rate);

            loopStarted = true;
        }

        private synchronized void disableHighRate() {
            if (!loopStarted) {
                return;
            }
            // Keeps the CPU awake for one more minute after the engine rate drops to 0.
            wakeLock.acquire(1 * DateUtils.MINUTE_IN_MILLIS);

            env.getFilterEngine().setRate(0);

            loopStarted = false;
        }

        /**
         * Only ever sets passcoded to true; an empty or missing api_key leaves it as it was.
         */
        private void checkPasscodeState() {
            String apiKey = Sp.get().getString("api_key", "");
            if (!apiKey.equals("")) {
                passcoded = true;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped under the same monitor destroy uses, so nothing runs after
            // teardown has started.
            synchronized (CmtServiceController.this) {
                if (aborting) {
                    CLog.i("TelematicsManager", "Dropping " + msg + " because aborting");
                    return;
                }
            }

            // Whatever kind the first message is, it triggers setup first. For example, an
            // ON_START_COMMAND that arrives first is handled only after the heartbeat, the timeout
            // and the engine listeners are in place.
            if (!initialized) {
                // runs on the handler thread rather than the main thread
                onLooperPrepared();
                initialized = true;
            }

            switch (msg.what) {
                case SERVICE_MESSAGE_HEARTBEAT: {
                    recordEvent("HEARTBEAT");
                    // Removing first keeps a single pending heartbeat, even though start/stop
                    // changes schedule their own 30-second heartbeat.
                    serviceHandler.removeMessages(SERVICE_MESSAGE_HEARTBEAT);
                    serviceHandler.sendEmptyMessageDelayed(SERVICE_MESSAGE_HEARTBEAT, ONE_MINUTE_MS);

                    // Any change of the country result is logged and recorded. If the change
                    // happens during a drive, an INVALID_LOCATION stop is queued.
                    boolean isValidCountry = env.getConnectionManager().isValidCountry();
                    if (validCountry != isValidCountry) {
                        CLog.i(
                                "TelematicsManager",
                                "isValidCountry " + validCountry + "->" + isValidCountry);
                        validCountry = isValidCountry;
                        if (CmtService.isInDrive()) {
                            CLog.i("TelematicsManager", "Stopping drive because we have left a valid country");
                            sendStartStopChange(DriveStartStopMethod.INVALID_LOCATION);
                        }

                        if (isValidCountry) {
                            env.getEventsManager().record(DeviceEvent.VALID_COUNTRY);
                        } else {
                            env.getEventsManager().record(DeviceEvent.INVALID_COUNTRY);
                        }
                    }

                    // heartbeat only during a drive
                    if (CmtService.isInDrive() && isValidCountry) {
                        // extend high rate location requests
                        locationManager.extendHighRate(2 * ONE_MINUTE_MS);
                        this.wakeLock.acquire(4 * ONE_MINUTE_MS);

                        TupleWriter.pushWifiStatus(env.getContext(), "heartbeat");

                        tripTickScheduler.tick();
                        idleTickScheduler.tick();

                        // Drives started manually are not passed to the lifecycle state check.
                        if (CmtService.getStartMethod() != DriveStartStopMethod.MANUAL) {
                            driveLifecycleManager.checkState();
                        }
                    }

                    break;
                }
                // Decides whether the service may stop. The checks are tried in order and the
                // first match reschedules the timeout 30 seconds out; if none match, the service
                // stops itself.
                case SERVICE_MESSAGE_BACKGROUND_TIMEOUT: {
                    recordEvent("BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                    // stop the service unless something still needs it
                    long ms_since_driving = Clock.elapsedRealtime() - lastIntentTime;

                    boolean reschedule = false;
                    if (CmtService.isInDrive()) {
                        reschedule = true;
                        CLog.di("TelematicsManager", "bgtimeout", "in drive");
                    } else if (env.getConfiguration().isRunningServiceInForegroundPreferred()) {
                        reschedule = true;
                        CLog.di("TelematicsManager", "bgtimeout", "isRunningServiceInForegroundPreferred");
                    } else if (ms_since_driving < (30 * DateUtils.SECOND_IN_MILLIS)
                            && !uiSettingChanged) {
                        reschedule = true;
                        CLog.di("TelematicsManager", "bgtimeout", "elapsed");
                    } else if (impactDetector.isImpactActive())
                    {
                        reschedule = true;
                        CLog.di("TelematicsManager", "bgtimeout", "impact");
                    } else {
                        // A fleet user who is not off duty keeps the service alive, and so does a
                        // tag that is connected or still connecting.
                        boolean fleetShutdown =
                                env.getConfiguration().isFleetUser()
                                        && !fleetScheduleManager.isOffDuty();
                        if (fleetShutdown) {
                            reschedule = true;
                            CLog.di("TelematicsManager", "bgtimeout", "fleet");
                        } else if (TagController.isConnected()) {
                            reschedule = true;
                            CLog.di("TelematicsManager", "bgtimeout", "tagConnected");
                        } else if (TagController.isConnecting()) {
                            reschedule = true;
                            CLog.di("TelematicsManager", "bgtimeout", "tagConnecting");
                        }
                    }

                    // On reschedule the UI-change flag is cleared, so the grace period applies
                    // again on the next check; the next check comes (2 × 60000) / 4 = 30000 ms
                    // later.
                    if (reschedule) {
                        uiSettingChanged = false;
                        scheduleBackgroundTimeout(false);
                    } else {
                        stopSelf("BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                    }
                    break;
                }
                // Pings the screen tracker every 10 seconds. Once the drive ends, the next ping is
                // not scheduled and the chain stops.
                case SERVICE_MESSAGE_IN_TRIP_PING: {
                    recordEvent("IN_TRIP_PING");
                    screenStateTracker.ping();
                    if (CmtService.isInDrive()) {
                        scheduleInTripPing();
                    }
                    break;
                }
                // Fires five minutes after the last TAG_SENSED. A HIGH recording level removes
                // this message, so it only acts when no drive started. Without a drive it drops
                // the engine back to low rate.
                case SERVICE_MESSAGE_TAG_SENSED_TIMEOUT: {
                    // no trip started within the timeout after a tag was sensed
                    recordEvent("ACTION_TAG_SENSED_TIMEOUT");
                    if (CmtService.isInDrive()) {
                        CLog.i(
                                "TelematicsManager",
                                "Trip was started after sensing tag, so continuing to record"
                                        + " sensor data at a high rate");
                    } else {
                        CLog.i(
                                "TelematicsManager",
                                "Trip not started after sensing tag; returning to low recording"
                                        + " level for sensor data.");
                        disableHighRate();
                    }
                    break;
                }
                // Start commands and broadcast intents take the same path; the two codes only give
                // different names in the message logger.
                case SERVICE_MESSAGE_ON_START_COMMAND: {
                    recordEvent("ON_START_COMMAND");
                    handleIntent((Intent) msg.obj);
                    break;
                }
                case SERVICE_MESSAGE_ON_INTENT_RECEIVED: {
                    recordEvent("ON_INTENT_RECEIVED");
                    handleIntent((Intent) msg.obj);
                    break;
                }
                // Only sets the flag; the detector and service state are not recomputed here.
                case SERVICE_MESSAGE_ON_AUTH: {
                    recordEvent("ON_AUTH");
                    authenticated = true;
                    break;
                }
                // Clears the flag before deregisterDevice, so the state it publishes computes as
                // NO_AUTH.
                case SERVICE_MESSAGE_ON_NO_AUTH: {
                    recordEvent("ON_NO_AUTH");
                    authenticated = false;
                    deregisterDevice();
                    break;
                }
                case SERVICE_MESSAGE_NOTIFY_WATCHDOG: {
                    recordEvent("NOTIFY_WATCHDOG");
                    driveDetectorController.onServiceStarted();
                    break;
                }
                // Broadcasts the trip's start tuple once a minute. A new message is needed for
                // each repeat because the one being handled is recycled by the looper after
                // dispatch. LOW changes and deregistration stop the chain by removing this
                // message.
                case SERVICE_MESSAGE_ACTIVE_TRIP_PING: {
                    recordEvent("ACTIVE_TRIP_PING");
                    Intent intent =
                            new Intent("com.talvario.action.ACTIVE_TRIP_PING")
                                    .putExtra(
                                            "com.talvario.extra.START_STOP_CHANGE",
                                            (StartStopTuple) msg.obj);
                    env.getLocalBroadcastManager().sendBroadcast(intent);
                    Message msg2 = Message.obtain();
                    msg2.what = SERVICE_MESSAGE_ACTIVE_TRIP_PING;
                    msg2.obj = msg.obj;
                    serviceHandler.sendMessageDelayed(msg2, ONE_MINUTE_MS);
                    break;
                }
                default: {
                    recordEvent("UNKNOWN");
                    CLog.w("TelematicsManager", "received unhandled message");
                    break;
                }
            }
        }

        /**
         * Remove-then-send keeps a single pending ping ten seconds out.
         */
        public void scheduleInTripPing() {
            removeMessages(SERVICE_MESSAGE_IN_TRIP_PING);
            sendEmptyMessageDelayed(SERVICE_MESSAGE_IN_TRIP_PING, 10 * DateUtils.SECOND_IN_MILLIS);
        }

        public void broadcastServiceRunning(boolean isRunning) {
            Intent intent = new Intent("com.talvario.action.ACTION_SERVICE_RUNNING");
            intent.putExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", isRunning);
            env.getLocalBroadcastManager().sendBroadcast(intent);
        }

        /**
         * Names recorded here are printed only when the current message takes longer than one
         * second.
         */
        private void recordEvent(String event) {
            messageLogger.addMessage(event);
        }

        /**
         * Handles every intent routed to the service thread. Notify-listener and stop-service
         * requests work without authentication; all other actions, system ones included, are
         * ignored until the user is authenticated.
         */
        private void handleIntent(Intent intent) {
            String action = intent.getAction();
            // Intents without an action are logged and dropped before they are recorded in the
            // message logger.
            if (action == null) {
                CLog.e("TelematicsManager", "onReceiveIntent: null action");
                return;
            }
            recordEvent(action);

            if (action.equals("com.talvario.action.ACTION_NOTIFY_LISTENER")) {
                // Someone is requesting a status update
                notifyCurrentState();
                return;
            }

            if (action.equals("com.talvario.action.ACTION_STOP_SERVICE")) {
                // A delay of 0 runs the background-timeout check now, so anything that still needs
                // the service keeps it alive. 1 stops the service at once. 2 pushes the check 30
                // seconds out. Any other value does nothing.
                int delay = intent.getIntExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 0);
                CLog.i("TelematicsManager", "Received intent to stop service, delay=" + delay);
                switch (delay) {
                    case 0:
                        serviceHandler.removeMessages(SERVICE_MESSAGE_BACKGROUND_TIMEOUT);
                        serviceHandler.sendEmptyMessage(SERVICE_MESSAGE_BACKGROUND_TIMEOUT);
                        break;
                    case 1:
                        stopSelf("ACTION_STOP_SERVICE");
                        break;
                    // reschedule service destroy for a little later
                    case 2:
                        scheduleBackgroundTimeout(false);
                        break;
                }
                return;
            }

            // Everything below this point, including screen, power and location intents, is
            // ignored while unauthenticated.
            if (!authenticated) {
                CLog.di("TelematicsManager", "onReceiveIntent", "NOAUTH");
                return;
            }

            switch (action) {
                case "com.talvario.action.ACTION_TRIP_START_DETECTED":
                    // The belief defaults to 1 when the extra is missing.
                    int belief =
                            intent.getIntExtra(
                                    "com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF",
                                    1);
                    CLog.i("TelematicsManager", "Received ACTION_TRIP_START_DETECTED, belief=" + belief);
                    switch (belief) {
                        // Belief 1 takes a one-minute wake lock and starts a phone-only trip in
                        // the location manager. Belief 0 asks the lifecycle manager to start a
                        // phone-only drive. Belief 2 does nothing, and any other value is logged.
                        case 1:
                            wakeLock.acquire(1 * DateUtils.MINUTE_IN_MILLIS);
                            locationManager.startPhoneOnlyTrip();
                            break;
                        case 0:
                            // Belief 0 returns early when a drive is already active or trip
                            // recording is disabled. Those early returns also skip the
                            // background-timeout refresh at the end of this case.
                            if (CmtService.isInDrive()) {
                                return;
                            }
                            // UNKNOWN is used when the intent carries no start reason.
                            PhoneOnlyStartReason reason = PhoneOnlyStartReason.UNKNOWN;
                            if (intent.hasExtra(
                                    "com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON")) {
                                reason =
                                        (PhoneOnlyStartReason)
                                                intent.getSerializableExtra(
                                                        "com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON");
                            }
                            if (!nonStartManager.isTripRecordingEnabled()) {
                                CLog.w("TelematicsManager", "notifyAutoStart: trip recording disabled " + reason);
                                return;
                            }

                            driveLifecycleManager.onPhoneOnlyStart(reason);
                            break;
                        case 2:
                            break;
                        default:
                            CLog.e("TelematicsManager", "Received ACTION_TRIP_START_DETECTED, unexpected belief=" + belief);
                    }
                    // Only reached when the case did not return early; it pushes the background
                    // timeout 60 seconds out.
                    scheduleBackgroundTimeout(true);
                    break;
                case "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY":
                    // Intents without an activity recognition result are ignored; the result is
                    // converted to a UserActivity before the lifecycle manager sees it.
                    if (ActivityRecognitionResult.hasResult(intent)) {
                        ActivityRecognitionResult result =
                                ActivityRecognitionResult.extractResult(intent);
                        UserActivity userActivity = UserActivity.create(result);
                        driveLifecycleManager.onUserActivity(userActivity);
                    }
                    break;
                case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED": // fall-through
                case "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED":
                    // Both recording-schedule actions re-send the last state on the main thread
                    // without recomputing it.
                    scheduleRedisplay();
                    break;
                case "com.talvario.action.ACTION_UI_SETTING_CHANGED":
                    scheduleRedisplay();
                    // The flag removes the start-command grace period. When the user does not
                    // prefer a foreground service, the timeout check runs at once and can stop the
                    // service right away.
                    uiSettingChanged = true;
                    if (!env.getConfiguration().isUserPreferenceServiceForeground()) {
                        serviceHandler.removeMessages(SERVICE_MESSAGE_BACKGROUND_TIMEOUT);
                        serviceHandler.sendEmptyMessage(SERVICE_MESSAGE_BACKGROUND_TIMEOUT);
                    }
                    break;
                case "com.talvario.action.CURRENT_DRIVE_LABELED":
                    Bundle labelExtras = intent.getExtras();
                    String driveClassification =
                            labelExtras.getString("com.talvario.extra.CURRENT_DRIVE_LABEL");

                    // Records the label as a device event while a drive is being recorded.
                    env.getEventsManager()
                            .record(
                                    new DeviceEventTuple(
                                            DeviceEvent.USER_LABEL_WHILE_RECORDING,
                                            "label",
                                            driveClassification));
                    CLog.i("TelematicsManager", "Current drive labelled=" + driveClassification);
                    break;
                case "com.talvario.action.LOG_USER_ACTION":
                    Bundle bundle = intent.getExtras();
                    String act = bundle.getString("com.talvario.extra.LOG_USER_ACTION");
                    // Only QUOTE_REQUESTED is recorded; any other value is logged as unknown.
                    if ("QUOTE_REQUESTED".equals(act)) {
                        env.getEventsManager().record(DeviceEvent.QUOTE_REQUESTED);
                        CLog.i("TelematicsManager", "QUOTE_REQUESTED");
                    } else {
                        CLog.w("TelematicsManager", "Log user action unknown=" + act);
                    }
                    break;
                case "com.talvario.action.ACTION_LOCATION_RECEIVED":
                    Location aLoc = intent.getParcelableExtra("location");
                    if (aLoc != null) {
                        com.talvario.sdk.tuple.Location gpsLoc =
                                new com.talvario.sdk.tuple.Location(aLoc);
                        // The converted location's gps flag picks the route. GPS fixes go to the
                        // trip recorder and the lifecycle manager; other fixes go only to the
                        // connection manager. A missing location is ignored.
                        if (gpsLoc.gps) {
                            tripRecorder.recordLocation(gpsLoc);
                            driveLifecycleManager.onLocation(gpsLoc);
                        } else {
                            env.getConnectionManager().onLocation(gpsLoc);
                        }
                    }
                    break;
                case "action.ACTION_BATTERY_STATUS":
                    boolean isRecordingOnLowBattery =
                            intent.getExtras().getBoolean("extra.EXTRA_IS_RECORDING_ACTIVE");
                    // A battery status change leads to a fresh service state, since the battery
                    // level affects the reduced-power and low-battery states.
                    notifyCurrentState();
                    break;
                case "com.talvario.action.START_STOP_CHANGE":
                    // The central recording switch. A HIGH tuple starts a drive and a LOW tuple
                    // stops one. The optional tag status arrives as JSON.
                    StartStopTuple tuple =
                            intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                    TagStatus status = null;
                    if (intent.hasExtra("com.talvario.extra.TAG_STATUS")) {
                        String tagStatusStr =
                                intent.getStringExtra("com.talvario.extra.TAG_STATUS");
                        // The TypeToken gives Gson the target type for the tag-status JSON.
                        Type tagStatusType = new TypeToken<TagStatus>() {}.getType();
                        status = GsonHelper.getGson().fromJson(tagStatusStr, tagStatusType);
                    }

                    // A HIGH tag start without a tag status is logged as an error but still goes
                    // on.
                    if ((tuple.method == DriveStartStopMethod.TAG)
                            && (status == null)
                            && (tuple.level == RecordingLevel.HIGH)) {
                        CLog.e("TelematicsManager", "OOOPS! No tag status was available at trip start!");
                    }

                    startStopLogger.log("TelematicsManager", "START_STOP");

                    boolean startDetected = (tuple.level == RecordingLevel.HIGH);
                    // Non-manual HIGH starts are refused while any non-start reason exists. For
                    // example, an AUTOMATIC HIGH tuple with one reason only shows a toast and
                    // returns, and nothing is recorded. Manual starts skip this check.
                    if (startDetected && tuple.method != DriveStartStopMethod.MANUAL) {
                        List<NonStartReasons> nonStartReasons = nonStartManager.getNonStartReasons();
                        if (!nonStartReasons.isEmpty()) {
                            DebugUtils.toast(
                                    env.getContext(), "TelematicsManager",
                                    "start trip rejected: " + StringUtils.getString(nonStartReasons), false);
                            return;
                        }
                    }

                    // automatic and tag stops don't end a manually started trip
                    boolean isAnotherStart =
                            (tuple.method == DriveStartStopMethod.AUTOMATIC)
                                    || (tuple.method == DriveStartStopMethod.TAG);
                    RecordingLevel desiredLevel = tuple.level;

                    // A drive started manually is not stopped by an AUTOMATIC or TAG LOW tuple.
                    // For example, if a tag disconnects during a manual drive and sends TAG/LOW,
                    // it is ignored; MANUAL or FORCED stops still go through.
                    if (desiredLevel == RecordingLevel.LOW
                            && isAnotherStart
                            && CmtService.getStartMethod() == DriveStartStopMethod.MANUAL) {
                        CLog.i("TelematicsManager", "last start was manual so not stopping");
                        return;
                    }

                    // Parsed as (desiredLevel == HIGH) == isInDrive(). HIGH while already driving,
                    // or LOW while not driving, both compare equal and are dropped as duplicates.
                    if (desiredLevel == RecordingLevel.HIGH == CmtService.isInDrive()) {
                        CLog.w("TelematicsManager", "Received " + desiredLevel + " when already " + desiredLevel);
                        return;
                    }

                    anomalyChecker.onStartStop(desiredLevel == RecordingLevel.HIGH);

                    // A start stores the current battery drain rate in the tuple before the trip
                    // is recorded; a stop discards the pending battery point instead.
                    if (desiredLevel == RecordingLevel.HIGH) {
                        tuple.batteryDrainRate = batteryMonitor.getBatteryDrainRate();
                    } else {
                        batteryMonitor.discardBatteryPoint();
                    }
                    // Both starts and stops go through the trip recorder, and the drive id it
                    // returns is written into the tuple before the tuple is used for analytics,
                    // upload and broadcasts.
                    tuple.driveId = tripRecorder.startTrip(tuple, status);

                    RawModeTuple rawModeTuple = null;
                    // Only a start opens a drive in the database and sets the engine's raw mode
                    // from the new raw-mode tuple.
                    if (desiredLevel == RecordingLevel.HIGH) {
                        driveDb.beginDrive();
                        rawModeTuple = tripRecorder.createRawMode(tuple.driveId);
                        env.getFilterEngineWrapper().setRawMode(rawModeTuple.rawMode);
                    }

                    // The drive flag must change before activateRecordingLevel, which reads it to
                    // pick HIGH or LOW. Analytics gets the drive id with its hyphens removed.
                    if (desiredLevel == RecordingLevel.HIGH) {
                        CmtService.startDrive(tuple.method);
                        analytics.logStartDrive(tuple.driveId.replaceAll("-", ""));
                    } else {
                        CmtService.stopDrive();
                        analytics.logStopDrive(tuple.driveId.replaceAll("-", ""));
                    }
                    activateRecordingLevel(tuple.method);

                    // The start/stop tuple is written before the raw-mode tuple, which exists only
                    // for starts.
                    TupleWriter.pushStartStop(env.getContext(), tuple);
                    if (rawModeTuple != null) {
                        TupleWriter.pushRawMode(rawModeTuple);
                    }

                    // The tag status is sent to the engine as JSON under the tag_status key.
                    if (status != null) {
                        String statusJson = GsonHelper.getGson().toJson(status);
                        env.getFilterEngine().pushJSON("tag_status", statusJson);
                        CLog.i("TelematicsManager", "Tag Status JSON: " + statusJson);
                    }

                    DebugUtils.toast(env.getContext(), "TelematicsManager",
                            (desiredLevel == RecordingLevel.HIGH
                                            ? "Starting "
                                            : "Stopping ")
                                    + tuple.method
                                    + " trip! driveid="
                                    + StringUtils.getShortenedString(tuple.driveId)
                                    + (tuple.cannedTripIdentifier != null ? " can=" + tuple.cannedTripIdentifier + " " : "")
                                    + (tuple.trigger != null
                                                    ? " "
                                                    + tuple.trigger
                                                    : ""),
                            false);

                    // Runs after the drive flag has changed, so the computed state already shows
                    // recording or idle.
                    notifyCurrentState();
                    // The recording-state broadcast is built once. A start sends it at once; a
                    // stop sends it only from the upload callback. It carries the tag address and
                    // trip count when a tag status is present.
                    Intent recordingStateIntent =
                            new Intent("com.talvario.action.RECORDING_STATE_CHANGE")
                                    .putExtra(
                                            "com.talvario.extra.RECORDING_STATE_CHANGE_DATA",
                                            (Parcelable) desiredLevel);

                    if (status != null) {
                        recordingStateIntent.putExtra(
                                "com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS",
                                status.tagMacAddress);
                        recordingStateIntent.putExtra(
                                "com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER",
                                status.getTripCount());
                    }

                    screenStateTracker.setRecording(desiredLevel == RecordingLevel.HIGH);

                    // Start-only work: engine activation, tick rotation, battery reset, a
                    // rooted-device event, the ten-second screen ping, the schedulers, the trip
                    // monitor and live tracking. The active-trip ping is then scheduled one minute
                    // out with the tuple.
                    if (desiredLevel == RecordingLevel.HIGH) {
                        env.getFilterEngineWrapper().activate();

                        tickUploader.rotateAtTripStart();

                        TupleWriter.clearLastBattery();
                        batteryMonitor.onPowerChanged();

                        screenStateTracker.ping();

                        if (RootUtil.isDeviceRooted()) {
                            env.getEventsManager().record(DeviceEvent.DEVICE_IS_JAILBROKEN);
                        }

                        scheduleInTripPing();
                        tripTickScheduler.start();
                        idleTickScheduler.start();
                        tripMonitor.start();
                        liveTracker.start(tuple, status);

                        env.getLocalBroadcastManager().sendBroadcast(recordingStateIntent);

                        Message msg = Message.obtain();
                        msg.what = SERVICE_MESSAGE_ACTIVE_TRIP_PING;
                        msg.obj = tuple;
                        serviceHandler.sendMessageDelayed(msg, ONE_MINUTE_MS);
                    } else {
                        // Once the trip upload finishes, the callback broadcasts the recording
                        // state and a trip-list change. A failed upload asks the service to stop
                        // (delay type 2 for EXTERNAL_ONLY and EXTERNAL_WITH_TAG, which defers the
                        // check; 0 otherwise, which runs it now). A successful upload arms the
                        // 30-second timeout.
                        tickUploader.enqueueTripUpload(
                                tuple,
                                new TickUploadCallback() {
                                    @Override
                                    public void finished(boolean success) {
                                        env.getLocalBroadcastManager().sendBroadcast(recordingStateIntent);

                                        Intent localTripListNotif =
                                                new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                                        env.getLocalBroadcastManager().sendBroadcast(localTripListNotif);

                                        if (!success) {
                                            // if we failed, finish via a stop intent
                                            Intent intent =
                                                    new Intent("com.talvario.action.ACTION_STOP_SERVICE");
                                            int stopTimeoutType = 0;
                                            boolean is_fleet =
                                                    (env.getConfiguration().getActiveDriveDetector()
                                                            == DriveDetectorType
                                                                    .EXTERNAL_ONLY)
                                                            || (env.getConfiguration().getActiveDriveDetector()
                                                                    == DriveDetectorType
                                                                            .EXTERNAL_WITH_TAG);
                                            if (is_fleet) {
                                                stopTimeoutType = 2;
                                            }

                                            intent.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", stopTimeoutType);
                                            env.getLocalBroadcastManager().sendBroadcast(intent);
                                        } else {
                                            scheduleBackgroundTimeout(false);
                                        }
                                    }
                                });

                        // The periodic work is stopped right away, without waiting for the upload
                        // to finish.
                        tripTickScheduler.stop();
                        idleTickScheduler.stop();
                        tripMonitor.stop();
                        liveTracker.stop(tuple, status);
                        serviceHandler.removeMessages(SERVICE_MESSAGE_ACTIVE_TRIP_PING);
                    }

                    // Resetting the country flag lets the next heartbeat, moved to 30 seconds out,
                    // detect and record the country state afresh after every start or stop.
                    validCountry = true;
                    serviceHandler.removeMessages(SERVICE_MESSAGE_HEARTBEAT);
                    serviceHandler.sendEmptyMessageDelayed(SERVICE_MESSAGE_HEARTBEAT, 30 * DateUtils.SECOND_IN_MILLIS);

                    // forward the start/stop change to BgTripReceiver
                    intent.setClass(env.getContext(), BgTripReceiver.class);
                    env.getContext().sendBroadcast(intent);
                    break;

                case "com.talvario.action.APP_FOREGROUND":
                    Bundle b = intent.getExtras();
                    // Only a move to the foreground resets stillness and rechecks the power state.
                    if (b.getBoolean("com.talvario.extra.APP_FOREGROUND")) {
                        stillnessDetector.setNotStill(StillnessDetector.Trigger.APP_FG);
                        batteryMonitor.onPowerChanged();
                    }
                    break;

                case Intent.ACTION_SCREEN_ON: // fall-through
                case Intent.ACTION_SCREEN_OFF:
                    // Screen on, screen off and user-present all refresh the screen tracker;
                    // user-present also records an event.
                    screenStateTracker.update();
                    break;

                case Intent.ACTION_USER_PRESENT:
                    screenStateTracker.update();
                    env.getEventsManager().record(DeviceEvent.USER_PRESENT);
                    break;

                case Intent.ACTION_SHUTDOWN:
                    // A device shutdown is written as a UI tuple.
                    TupleWriter.pushUi(new UITuple(UITuple.UIEvent.SHUTDOWN));
                    break;
                case Intent.ACTION_POWER_CONNECTED: // fall-through
                case Intent.ACTION_POWER_DISCONNECTED:
                    batteryMonitor.onPowerChanged();
                    break;
                case "com.talvario.action.TAG_CONNECTED":
                    // A tag connection pushes the background timeout 60 seconds out; the timeout
                    // check itself also keeps the service alive while a tag is connected.
                    scheduleBackgroundTimeout(true);
                    break;
                case "com.talvario.action.ACTION_BT_AUTO":
                    // An event that cannot be parsed is ignored; a parsed one pings the screen
                    // tracker.
                    BtAutoEvent event = BtAutoEvent.fromIntent(intent);
                    if (event != null) {
                        CLog.i("TelematicsManager", "BtAuto " + event);
                        screenStateTracker.ping();
                    }
                    break;
                case "com.talvario.action.CONFIGURATION_CHANGED":
                    // receive external configuration changes
                    reinitializeDetector();
                    env.getConnectionManager().refresh();
                    BgTripReceiver.bootstrap("TelematicsManager", env.getContext());
                    anomalyChecker.checkNow("config_change");
                    notifyCurrentState();
                    break;
                case "com.talvario.action.TAG_SENSED":
                    if (!CmtService.isInDrive()) {
                        // Outside a drive a sensed tag raises the engine rate. The five-minute
                        // tag-sensed timeout is re-armed on every sensing, and the background
                        // timeout is pushed 60 seconds out.
                        enableHighRate();
                    }
                    serviceHandler
                            .removeMessages(SERVICE_MESSAGE_TAG_SENSED_TIMEOUT);
                    serviceHandler
                            .sendEmptyMessageDelayed(
                                    SERVICE_MESSAGE_TAG_SENSED_TIMEOUT,
                                    5 * DateUtils.MINUTE_IN_MILLIS);
                    scheduleBackgroundTimeout(true);
                    break;
                default:
                    CLog.w("TelematicsManager", "received unknown action=" + action);
                    break;
            }
        }

        /**
         * A true argument gives 60000 ms; false gives (2 × 60000) / 4 = 30000 ms. Any pending
         * timeout is replaced, so only the latest schedule counts.
         */
        public void scheduleBackgroundTimeout(boolean isUiUpdate) {
            long timeout =
                    isUiUpdate
                            ? ONE_MINUTE_MS
                            : (2 * ONE_MINUTE_MS) / 4;
            removeMessages(SERVICE_MESSAGE_BACKGROUND_TIMEOUT);
            this.sendEmptyMessageDelayed(
                    SERVICE_MESSAGE_BACKGROUND_TIMEOUT, timeout);
        }

        /**
         * Builds a synthetic START_STOP_CHANGE stop with the given method and queues it behind the
         * current message. It goes through the same checks as a broadcast one, including the
         * manual-start guard and the duplicate-level check.
         */
        private void sendStartStopChange(DriveStartStopMethod method) {
            Message msg = Message.obtain();
            msg.what = SERVICE_MESSAGE_ON_INTENT_RECEIVED;
            Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
            intent.putExtra("com.talvario.extra.START_STOP_CHANGE", StartStopTuple.getStop(method));
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
        }

        /**
         * Ends any active drive in place instead of through a START_STOP_CHANGE. It halts location
         * high rate, the schedulers, the trip monitor, live tracking and the active-trip ping,
         * then reapplies the detector and publishes a new state.
         */
        private void deregisterDevice() {
            CLog.i("TelematicsManager", "DeregisterDevice start");
            if (CmtService.isInDrive()) {
                // exit what is in progress
                CmtService.stopDrive();
                // With the drive flag already cleared, this takes the LOW path, and a null method
                // is passed to the location manager's low rate.
                activateRecordingLevel(null);
                tripTickScheduler.stop();
                idleTickScheduler.stop();
                tripMonitor.stop();
                liveTracker.stop(StartStopTuple.getStop(DriveStartStopMethod.FORCED), null);
                serviceHandler.removeMessages(SERVICE_MESSAGE_ACTIVE_TRIP_PING);
                CLog.i("TelematicsManager", "Stopped drive");
            }
            reinitializeDetector();
            notifyCurrentState();
        }

        /**
         * Tells the watchdog first. A Service context asks the platform to stop the service. Any
         * other context cannot be stopped that way, so this handler tears itself down directly.
         */
        private void stopSelf(String trigger) {
            driveDetectorController.onServiceStopSelf();
            Context ctx = env.getContext();
            if (ctx instanceof Service) {
                CLog.i("TelematicsManager", "stopSelf: " + trigger);
                ((Service) ctx).stopSelf();
            } else {
                CLog.w(
                        "TelematicsManager",
                        "Cannot stopSelf because context is not a Service, trigger=" + trigger);
                this.destroy();
            }
        }

        /**
         * Unauthenticated always yields NO_AUTH. When authenticated, a drive yields
         * ACTIVE_RECORDING, or its reduced-power form if the battery is low, in standby or in
         * power save. Idle states are checked in a fixed order and the first match wins. An active
         * impact overrides every authenticated result.
         */
        private ServiceState computeServiceState() {
            ServiceState serviceState = ServiceState.NO_AUTH;

            if (authenticated) {
                if (CmtService.isInDrive()) {
                    serviceState = ServiceState.ACTIVE_RECORDING;
                    if (!batteryMonitor.hasSufficientBattery(false)
                            || standbyModeManager.isInStandby()
                            || BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                        serviceState = ServiceState.ACTIVE_RECORDING_REDUCED_POWER;
                    }
                } else {
                    serviceState = ServiceState.ACTIVE_IDLE;
                    // Example of the order: authenticated, no drive, not searching, no reasons,
                    // permissions granted, GPS on, activity permission granted, but in standby,
                    // gives ACTIVE_IDLE_TAG_MODE_STANDBY even if power save is also on.
                    if (locationManager.isSearching()) {
                        serviceState = ServiceState.ACTIVE_SEARCHING;
                    } else if (!nonStartManager.getNonStartReasons().isEmpty()) {
                        serviceState = ServiceState.SUSPENDED;
                    } else if (!PermissionUtils.hasFullGpsPermissions(env.getContext())) {
                        serviceState = ServiceState.ACTIVE_IDLE_LOCATION_PERMISSION_MISSING;
                    } else if (!PermissionUtils.isGpsEnabled(env.getContext())) {
                        serviceState = ServiceState.ACTIVE_IDLE_LOCATION_DISABLED;
                    } else if (!PermissionUtils.hasUserActivityPermissions(env.getContext())) {
                        serviceState =
                                ServiceState.ACTIVE_IDLE_ACTIVITY_RECOGNITION_PERMISSION_MISSING;
                    } else if (standbyModeManager.isInStandby()) {
                        serviceState = ServiceState.ACTIVE_IDLE_TAG_MODE_STANDBY;
                    } else if (BatteryOptimizationUtils.isInPowerSave(env.getContext())) {
                        serviceState = ServiceState.ACTIVE_IDLE_TAG_MODE_POWER_SAVE;
                    } else if (!batteryMonitor.hasSufficientBattery(false)) {
                        serviceState = ServiceState.ACTIVE_IDLE_TAG_MODE_LOW_BATTERY;
                    }
                }

                if (impactDetector.isImpactActive()) {
                    serviceState = ServiceState.ACTIVE_IMPACT;
                }
            }

            return serviceState;
        }

        /**
         * Runs on the main thread. The listener is called when the state differs from its last
         * one, or when it stays SUSPENDED but the non-start reasons differ from those last sent.
         */
        private void notifyStateChange(ServiceState newState, List<NonStartReasons> nonStartReasons) {
            ServiceState oldState = listener.getServiceState();

            if (oldState != newState
                    || (newState == ServiceState.SUSPENDED
                            && nonStartReasons != null
                            && !NonStartReasons.equalLists(
                                    nonStartReasons, lastNonStartReasons))) {
                CLog.i(
                        "TelematicsManager",
                        "notifyListener: "
                                + oldState
                                + " ("
                                + lastNonStartReasons
                                + ")->"
                                + newState
                                + " ("
                                + nonStartReasons
                                + ")");
                // Reasons are stored only when the listener is notified, so the next comparison is
                // against what the listener actually received.
                lastNonStartReasons = nonStartReasons;
                listener.onStateChanged(newState);
            }
        }

        /**
         * Chooses the level from the current drive flag, not from an argument, so callers must
         * start or stop the drive first. The method argument is passed only to the low-rate
         * location request and the log.
         */
        private void activateRecordingLevel(DriveStartStopMethod dssm) {
            RecordingLevel level =
                    CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
            if (level == RecordingLevel.HIGH) {
                // A start cancels any pending tag-sensed timeout, so it cannot drop the engine
                // rate during the drive. High-rate location is then opened for two minutes, and
                // the heartbeat keeps extending it.
                serviceHandler
                        .removeMessages(SERVICE_MESSAGE_TAG_SENSED_TIMEOUT);
                enableHighRate();
                locationManager.startHighRate(2 * ONE_MINUTE_MS);
            } else {
                disableHighRate();
                locationManager.startLowRate(dssm);
            }

            anomalyChecker.checkNow("start_stop");

            CLog.i(
                    "TelematicsManager",
                    "activateRecordingLevelChange level="
                            + level
                            + " importance="
                            + BatteryOptimizationUtils.getAppImportance()
                            + " method="
                            + dssm);
        }

        /**
         * Hands the computed state and reasons to the main thread, where notifyStateChange decides
         * whether to notify.
         */
        private void postStateChange(ServiceState newState, List<NonStartReasons> nonStartReasons) {
            mainHandler.post(
                    () -> {
                        notifyStateChange(newState, nonStartReasons);
                    });
        }
    }

    /**
     * Static accessors give package code direct access to the controller's collaborators and
     * handler without exposing the fields themselves.
     */
    public static DriveDb getDriveDb(CmtServiceController cmtServiceController) {
        return cmtServiceController.driveDb;
    }

    public static ServiceHandler getServiceHandler(CmtServiceController cmtServiceController) {
        return cmtServiceController.serviceHandler;
    }

    public static MessageLogger getMessageLogger(CmtServiceController cmtServiceController) {
        return cmtServiceController.messageLogger;
    }

    public static ServiceWatchdog getDriveDetectorController(CmtServiceController cmtServiceController) {
        return cmtServiceController.driveDetectorController;
    }

    public static CmtLocationManager getLocationManager(CmtServiceController cmtServiceController) {
        return cmtServiceController.locationManager;
    }

    public static TickScheduler getTripTickScheduler(CmtServiceController cmtServiceController) {
        return cmtServiceController.tripTickScheduler;
    }

    public static TickScheduler getIdleTickScheduler(CmtServiceController cmtServiceController) {
        return cmtServiceController.idleTickScheduler;
    }

    public static DriveLifecycleManager getDriveLifecycleManager(CmtServiceController cmtServiceController) {
        return cmtServiceController.driveLifecycleManager;
    }

    /**
     * The time of the last actionable start command, on the elapsed-realtime clock; 0 until the
     * first one arrives.
     */
    public static long getLastIntentTime(CmtServiceController cmtServiceController) {
        return cmtServiceController.lastIntentTime;
    }

    public static ImpactManager getImpactDetector(CmtServiceController cmtServiceController) {
        return cmtServiceController.impactDetector;
    }

    public static FleetScheduleManager getFleetScheduleManager(CmtServiceController cmtServiceController) {
        return cmtServiceController.fleetScheduleManager;
    }

    public static ScreenStateTracker getScreenStateTracker(CmtServiceController cmtServiceController) {
        return cmtServiceController.screenStateTracker;
    }

    public static AnomalyChecker getAnomalyChecker(CmtServiceController cmtServiceController) {
        return cmtServiceController.anomalyChecker;
    }

    public static StillnessDetector getStillnessDetector(CmtServiceController cmtServiceController) {
        return cmtServiceController.stillnessDetector;
    }

    public static Syncher getSyncher(CmtServiceController cmtServiceController) {
        return cmtServiceController.syncher;
    }

    public static CoreEnv getEnv(CmtServiceController cmtServiceController) {
        return cmtServiceController.env;
    }

    public static StandbyModeManager getStandbyModeManager(CmtServiceController cmtServiceController) {
        return cmtServiceController.standbyModeManager;
    }

    public static CmtServiceListener getListener(CmtServiceController cmtServiceController) {
        return cmtServiceController.listener;
    }

    public static BtScanBootstraper getBtScanBootstraper(CmtServiceController cmtServiceController) {
        return cmtServiceController.btScanBootstraper;
    }

    public static ServiceManager getServiceWatchdog(CmtServiceController cmtServiceController) {
        return cmtServiceController.serviceWatchdog;
    }

    /**
     * The construction time on the elapsed-realtime clock, the same clock used for the run
     * duration logged at destroy.
     */
    public static long getStartTime(CmtServiceController cmtServiceController) {
        return cmtServiceController.time_startup;
    }

    public static BatteryMonitor getBatteryMonitor(CmtServiceController cmtServiceController) {
        return cmtServiceController.batteryMonitor;
    }

    public static NonStartManager getNonStartManager(CmtServiceController cmtServiceController) {
        return cmtServiceController.nonStartManager;
    }

    public static PhoneOnlyStartDetector getStartStopLogger(CmtServiceController cmtServiceController) {
        return cmtServiceController.startStopLogger;
    }

    public static AppAnalyticsManager getAppAnalyticsManager(CmtServiceController cmtServiceController) {
        return cmtServiceController.analytics;
    }

    public static TickUploader getTickUploader(CmtServiceController cmtServiceController) {
        return cmtServiceController.tickUploader;
    }

    public static NetworkCheckManager getNetworkCheckManager(CmtServiceController cmtServiceController) {
        return cmtServiceController.networkCheckManager;
    }

    public static TripMonitor getTripMonitor(CmtServiceController cmtServiceController) {
        return cmtServiceController.tripMonitor;
    }

    public static LiveTracker getLiveTracker(CmtServiceController cmtServiceController) {
        return cmtServiceController.liveTracker;
    }

    public static Handler getMainHandler(CmtServiceController cmtServiceController) {
        return cmtServiceController.mainHandler;
    }

    public static TagController getTagController(CmtServiceController cmtServiceController) {
        return cmtServiceController.tagController;
    }

    /**
     * Runs on the caller's thread. A level equal to the last one is skipped. Each new level
     * rebuilds the memory summary, even for TRIM_MEMORY_BACKGROUND, which is not logged; unknown
     * levels are logged as warnings.
     */
    public void onTrimMemory(int level) {
        if (level == lastTrimLevel) {
            return;
        }
        lastTrimLevel = level;

        // The summary can be null when the memory percentage has not changed, and it is then
        // logged as "null".
        String summary = buildMemorySummary();

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                CLog.i("TelematicsManager", "onTrimMemory TRIM_MEMORY_UI_HIDDEN " + summary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                CLog.i("TelematicsManager", "onTrimMemory TRIM_MEMORY_RUNNING_MODERATE " + summary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                CLog.i("TelematicsManager", "onTrimMemory TRIM_MEMORY_RUNNING_LOW " + summary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                CLog.i("TelematicsManager", "onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL " + summary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                CLog.i("TelematicsManager", "onTrimMemory TRIM_MEMORY_MODERATE " + summary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                CLog.i("TelematicsManager", "onTrimMemory TRIM_MEMORY_COMPLETE " + summary);
                break;
            default:
                CLog.w("TelematicsManager", "onTrimMemory unknown level=" + level);
                break;
        }
    }

    public void onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and intents without an action are logged and dropped before lastIntentTime
        // is updated, so they do not open the 30-second grace window.
        if ((intent == null) || (intent.getAction() == null)) {
            CLog.w("TelematicsManager", "onStartCommand: " + intent);
            return;
        }

        this.lastIntentTime = Clock.elapsedRealtime();

        // Posted to the service thread, so the command is handled in order with the other messages
        // and only after first-message setup.
        Message msg = Message.obtain();
        msg.what = SERVICE_MESSAGE_ON_START_COMMAND;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }
}
