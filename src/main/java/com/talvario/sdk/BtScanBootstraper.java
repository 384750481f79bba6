/*
 * A process-wide singleton decides whether Bluetooth scanning for servers and for tags should run,
 * and drives the scanners from one background HandlerThread. Most entry points, including the
 * broadcast receiver and the user-manager subscription, only post message codes to ScanHandler.
 * The handler runs pause, resume, Bluetooth toggles and re-evaluation one at a time on its own
 * thread. Each evaluation gathers authentication, configuration, motion and tag-connection state,
 * records the decided flags, starts or stops the scanners, may start BtScan4Service, and may
 * schedule a Bluetooth off/on toggle. Synchronized methods guard the lazily created handler and
 * scanners and the flags read from other threads.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public class BtScanBootstraper {
    private static final String TAG = "BtScanBootstraper";

    /**
     * Message codes understood by ScanHandler.handleMessage; removeMessages on a code drops any
     * still-queued copies of that code.
     */
    private static final int MESSAGE_PING = 1000;
    private static final int MESSAGE_CHECK = 1001;
    private static final int MESSAGE_PAUSE = 1002;
    private static final int MESSAGE_RESUME = 1003;
    private static final int MESSAGE_TOGGLE_OFF = 1004;
    private static final int MESSAGE_TOGGLE_ON = 1005;
    private static final int MESSAGE_TAG_CHECK = 1006;
    private static final int MESSAGE_SET_PAUSE = 1007;
    private static final int MESSAGE_UNSET_PAUSE = 1008;
    private static final int MESSAGE_START = 1009;
    /**
     * Used both as the length of a scan pause before MESSAGE_RESUME and as the gap between turning
     * Bluetooth off and turning it back on.
     */
    private static final long PAUSE_TIME = 5000;

    /**
     * The first get call wins: later calls ignore their arguments and return the existing object.
     */
    private static BtScanBootstraper instance = null;

    // only one instance should exist
    public synchronized static BtScanBootstraper get(CoreEnv env, BluetoothScanConfig bluetoothHelper) {
        // Example: if get(Context) runs first, a later get(env, config) returns the object built
        // with DefaultCoreEnv and discards the passed env and config.
        if (instance == null) {
            // do this just once, try to do it as early as possible.
            CLog.init(env.getContext());
            // Construction subscribes to the user manager and registers the broadcast receiver, so
            // those side effects happen once per process.
            instance = new BtScanBootstraper(env, bluetoothHelper);
        }
        return instance;
    }

    public synchronized static BtScanBootstraper get(Context appContext) {
        if (instance == null) {
            CLog.init(appContext);
            // this creates the default implementation.
            instance = new BtScanBootstraper(new DefaultCoreEnv(appContext), new BluetoothScanConfig(appContext));
        }
        return instance;
    }

    private final CoreEnv env;
    private final BluetoothScanConfig bluetoothHelper;

    /**
     * Uptime in milliseconds of the last toggle accepted by scheduleToggle, which rejects another
     * one within 30 seconds of it.
     */
    private long lastToggleTime = 0;
    private boolean uiInForeground = false;

    /**
     * Null until ensureHandler runs; every path that posts a message calls ensureHandler first.
     */
    public ScanHandler scanHandler;
    private SvrScanner svrScanner = null;
    private TagScanner tagScanner = null;
    /**
     * These flags hold the last decision made by evaluateScanState, not confirmed scanner state;
     * the next pass compares against them to decide whether to log.
     */
    private boolean svrScanning = false;
    private boolean tagScanning = false;
    private BroadcastReceiver scanReceiver;

    public BtScanBootstraper(CoreEnv env, BluetoothScanConfig bluetoothHelper) {
        this.env = env;
        this.bluetoothHelper = bluetoothHelper;

        // Re-evaluate scanning when the user manager emits a new value.
        env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long activeTripId) {
                // Positive values cause nothing here; only zero or negative values queue a ping.
                if (activeTripId <= 0) {
                    // a non-positive value triggers an immediate re-evaluation
                    BtScanBootstraper.this.ping();
                }
            }
        });
        registerScanReceiver();
    }

    /**
     * Synchronized so concurrent first callers create just one thread and handler; nothing here
     * quits the thread afterwards.
     */
    private synchronized void ensureHandler() {
        if (scanHandler == null) {
            HandlerThread btScanThread = new HandlerThread("BtScanBootstraper");
            btScanThread.start();
            scanHandler = new ScanHandler(btScanThread.getLooper());
        }
    }

    public class ScanHandler extends Handler {

        public ScanHandler(Looper myLooper) {
            super(myLooper);
        }

        /**
         * Pass counter kept in 0..255 and handed to the scanners' start and stop calls.
         */
        private int msgCount = 0;
        /**
         * Whether detector idle work has been scheduled since this handler was created.
         */
        private boolean tagStarted = false;
        /**
         * Set by MESSAGE_SET_PAUSE and cleared by MESSAGE_UNSET_PAUSE; while set, both
         * shouldTagScan and shouldSvrScan are false. It is logged as isLinkingActive.
         */
        private boolean isActivityActive = false;
        /**
         * True for the PAUSE_TIME window after a pause starts; pings and checks that arrive
         * meanwhile are dropped.
         */
        private boolean pause = false;
        /**
         * Clock time of the last MESSAGE_RESUME; a MESSAGE_CHECK within 120 seconds of it is
         * ignored.
         */
        private long lastCheck = 0;

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            long now = Clock.now();
            switch (msg.what) {
                case MESSAGE_PING:
                    // Collapses any queued pings into this single pass.
                    removeMessages(MESSAGE_PING);
                    if (pause) {
                        break;
                    }
                    evaluateScanState(true, false);
                    break;
                case MESSAGE_CHECK:
                    removeMessages(MESSAGE_CHECK);
                    // Example: after a resume at 1,000,000 ms, a check at 1,090,000 is only 90,000
                    // ms later and is dropped; one at 1,130,000 falls through into the pause.
                    if (pause || now - lastCheck < 120000) {
                        break;
                    }
                    // fall through
                case MESSAGE_PAUSE:
                    // Clears queued pause, check and ping messages. A pause that arrives while
                    // already paused does nothing, so it neither extends the window nor queues a
                    // second resume.
                    removeMessages(MESSAGE_PAUSE);
                    removeMessages(MESSAGE_CHECK);
                    removeMessages(MESSAGE_PING);
                    if (!pause) {
                        pause = true;
                        // With allowBtScan false, canBtScan is false, so both scanners are
                        // stopped; detector idle work is also rescheduled if tags are enabled.
                        evaluateScanState(false, false);
                        sendEmptyMessageDelayed(MESSAGE_RESUME, PAUSE_TIME);
                    }
                    break;
                // Clearing pause and stamping lastCheck means the next MESSAGE_CHECK must wait 120
                // seconds before it can pause again.
                case MESSAGE_RESUME:
                    pause = false;
                    lastCheck = now;
                    evaluateScanState(true, false);
                    break;
                // If the adapter is on, this disables it and queues MESSAGE_TOGGLE_ON after
                // PAUSE_TIME; if it is already off, it queues MESSAGE_TOGGLE_ON at once. A missing
                // adapter or missing admin permission ends the toggle here.
                case MESSAGE_TOGGLE_OFF: {
                    BluetoothAdapter bt = bluetoothHelper.getBluetoothAdapter();
                    if (bt == null) {
                        CLog.w(TAG, "Toggle_off: no adapter");
                    } else if (!bluetoothHelper.hasBluetoothAdminPermission()) {
                        CLog.w(TAG, "Toggle_off: no BLUETOOTH_ADMIN permission");
                    } else {
                        if (bt.isEnabled()) {
                            CLog.i(TAG, "Toggle_off: turning BT off");
                            bt.disable();
                            sendEmptyMessageDelayed(MESSAGE_TOGGLE_ON, PAUSE_TIME);
                        } else {
                            sendEmptyMessage(MESSAGE_TOGGLE_ON);
                        }
                    }
                    break;
                }
                case MESSAGE_TOGGLE_ON: {
                    // Enables the adapter only if it is currently off.
                    BluetoothAdapter bt = bluetoothHelper.getBluetoothAdapter();
                    if (bt == null) {
                        CLog.w(TAG, "Toggle_on: no adapter");
                    } else {
                        CLog.i(TAG, "Toggle_on: turning BT on");
                        if (!bt.isEnabled()) {
                            bt.enable();
                        }
                    }
                    break;
                }
                // On API 21 and above this resets the tag scanner, creating it first if needed
                // because getTagScanner creates it lazily.
                case MESSAGE_TAG_CHECK:
                    if (Build.VERSION.SDK_INT >= 21) {
                        resetTagScanner();
                    }
                    break;
                // Unlike MESSAGE_PAUSE, this has no timeout and does not drop pings, but every
                // pass keeps both scan decisions false until MESSAGE_UNSET_PAUSE.
                case MESSAGE_SET_PAUSE:
                    isActivityActive = true;
                    evaluateScanState(false, false);
                    break;
                case MESSAGE_UNSET_PAUSE:
                    isActivityActive = false;
                    evaluateScanState(true, false);
                    break;
                // Sent when the service reports it is running; mustStart lets startService below
                // run regardless of SDK level or foreground state.
                case MESSAGE_START:
                    evaluateScanState(true, true);
                    break;
            }
        }


        /**
         * Runs on the calling thread, not necessarily the handler thread.
         */
        public void resetTagScanner() {
            getTagScanner().reset();
        }

        /**
         * allowBtScan false forces canBtScan false and so stops the scanners; mustStart only
         * widens the condition for starting the service.
         */
        private void evaluateScanState(boolean allowBtScan, boolean mustStart) {
            int sdkVersion = Build.VERSION.SDK_INT;
            // Update counter, keeping the value from before the update for this pass
            int count = msgCount;
            msgCount++;
            if (msgCount >= 256) {
                msgCount = 0;
            }

            boolean isAuth = env.getUserManager().isAuthenticated();
            boolean svrEnabled = isAuth && env.getConfiguration().isSvrEnabled();
            // canBtScan says whether scanners may run at all, while shouldSvrScan and
            // shouldTagScan say whether scanning is wanted; a scanner starts only when both hold.
            boolean canBtScan = isAuth && allowBtScan && bluetoothHelper.isBluetoothScanAllowed();
            DriveDetectorType ddt = env.getConfiguration().getActiveDriveDetector();
            boolean tagEnabled = isAuth && (ddt == DriveDetectorType.TAG || ddt == DriveDetectorType.EXTERNAL_WITH_TAG);
            boolean isStill = bluetoothHelper.getDetector().isStill();
            boolean tripRecordingEnabled = env.isTripRecordingEnabled();
            TagConnectionState connectionState = bluetoothHelper.getTagController().getConnectionState();
            // Tag scanning is wanted only for a tag-based drive detector with no linking pause, a
            // disconnected tag, a device that is not still, and trip recording on.
            boolean shouldTagScan = tagEnabled && !isActivityActive && connectionState == TagConnectionState.DISCONNECTED && !isStill && tripRecordingEnabled;
            // Server scanning is also held off while TagController reports a connection in
            // progress.
            boolean shouldSvrScan = svrEnabled && !isActivityActive && !TagController.isConnecting() && !isStill;

            // Capped at 25, so on API 26 and above the service start below depends only on
            // foreground or mustStart. Example: a configured value of 30 becomes 25, and a device
            // on API 28 then needs the UI in the foreground or mustStart.
            int bgRequirement = Math.min(env.getInternalConfiguration().getBgServiceMaxApi(), 25);

            // Only reported in the state log; nothing else in this pass reads it.
            boolean all8px = sdkVersion >= 26 && env.getInternalConfiguration().isBt8Only();
            boolean isUiInForeground = BtScanBootstraper.this.isUiInForeground();
            String logState = "" + count
                    + " onReceive"
                    + " isAuth=" + isAuth
                    + " tagEnabled=" + tagEnabled
                    + " shouldSvrScan=" + shouldSvrScan
                    + " svrEnabled=" + svrEnabled
                    + " allowBtScan=" + allowBtScan
                    + " canBtScan=" + canBtScan
                    + " shouldTagScan=" + shouldTagScan
                    + " connectionState=" + connectionState
                    + " isStill=" + isStill
                    + " tripRecordingEnabled=" + tripRecordingEnabled
                    + " bgSrvApi=" + bgRequirement
                    + " bt8Only=" + all8px
                    + " isLinkingActive=" + isActivityActive
                    + " isUiInForeground=" + isUiInForeground
                    + " onServiceStart=" + mustStart;

            // we don't need to see every state, just ones that cause us to change state
            if (shouldTagScan != BtScanBootstraper.this.isTagScaning() ||
                    shouldSvrScan != BtScanBootstraper.this.isSvrScanning()) {
                CLog.i(TAG, logState);
            }

            // Flags are recorded before the scanners are touched, so the getters report the
            // decision even if a scanner call is interrupted.
            BtScanBootstraper.this.setSvrScanningFlag(shouldSvrScan);
            BtScanBootstraper.this.setTagScanningFlag(shouldTagScan);

            // This stop runs on every API level, while the scanner calls below are limited to API
            // 21 and above.
            if (!svrEnabled || !canBtScan) {
                // ensure we're not scanning for any server:
                bluetoothHelper.getSvrHelper().stop();
            }

            if (sdkVersion >= 21) {
                try {
                    // Read once per pass and passed to both stop calls.
                    boolean forceReset = bluetoothHelper.shouldForceReset();
                    if (shouldSvrScan && canBtScan) {
                        getSvrScannerInstance().start(count);
                    } else if (BtScanBootstraper.this.hasSvrScanner()) {
                        getSvrScannerInstance().stop(count, forceReset);
                    } else {
                        CLog.di(TAG, "startStopBtScanSvr", "SVR never initialized");
                    }

                    if (canBtScan && shouldTagScan) {
                        // The tag controller is marked active only while the tag scanner is being
                        // started.
                        bluetoothHelper.getTagController().setActive(true);
                        getTagScanner().start(count);
                    } else {
                        bluetoothHelper.getTagController().setActive(false);
                        if (BtScanBootstraper.this.hasTagScanner()) {
                            getTagScanner().stop(count, forceReset);
                        } else {
                            CLog.di(TAG, "startStopBtScanTag", "Tag never initialized");
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupted scanner call is logged and the pass continues with the
                    // service start.
                    CLog.e(TAG, "Unexpectedly interrupted", e);
                }
            }

            // start the scan service when scanning is wanted and either the SDK level is at most
            // the background service limit, the UI is in the foreground, or the service just started
            if ((sdkVersion <= bgRequirement || isUiInForeground || mustStart) && (shouldSvrScan || shouldTagScan)) {
                Intent btScanSvrIntent = new Intent(env.getContext(), BtScan4Service.class);
                try {
                    env.getContext().startService(btScanSvrIntent);
                } catch (IllegalStateException ise) {
                    // startService may be refused with an IllegalStateException
                    CLog.e(TAG, "Unable to launch service", ise);
                    // Returning here skips the tag disconnect, the detector scheduling and the
                    // forced-Bluetooth check for this pass.
                    return;
                }
            }

            if (!tagEnabled) {
                // Drops any active tag connection whenever the active detector is not tag-based.
                TagController.disconnectActiveTag();
            }

            // Start the detector the first time tags are enabled, and again whenever
            // scanning is not allowed.
            if ((!allowBtScan || !tagStarted) && tagEnabled) {
                // Example: the first pass with tags enabled schedules this; later passes with
                // allowBtScan true skip it; any pause-driven pass, where allowBtScan is false,
                // schedules it again.
                bluetoothHelper.getDetector().scheduleIdleWork();
                tagStarted = true;
            }

            if (tagEnabled && !canBtScan
                    && bluetoothHelper.getTagController().getConnectionState() == TagConnectionState.DISCONNECTED
                    && !isStill
                    && env.getInternalConfiguration().isForceBtOnEnabled()) {
                // Check other noStart reasons other than BT_DISABLED, if there are none we can do something to make BT_DISABLED not be a problem.
                List<NonStartReasons> nonStartReasonList = env.getNonStartReasons();
                // Example: if the list holds only BT_DISABLED it becomes empty and a toggle may be
                // scheduled; if any other reason remains, nothing happens.
                nonStartReasonList.remove(NonStartReasons.BT_DISABLED);
                if (nonStartReasonList.size() == 0) {
                    BluetoothAdapter bt = bluetoothHelper.getBluetoothAdapter();
                    if (bt != null) {
                        if (!bt.isEnabled()) {
                            // scheduleToggle accepts at most one toggle per 30 seconds, so
                            // repeated passes do not keep rescheduling. Ten seconds later
                            // MESSAGE_TOGGLE_OFF finds the adapter off and sends MESSAGE_TOGGLE_ON
                            // at once.
                            scheduleToggle("FORCE_BT_ON", 10 * 1000);
                        }
                    }
                }
            }

        }
    }

    /**
     * The receiver is registered through the environment's local broadcast manager, and the null
     * check keeps it to one registration.
     */
    private void registerScanReceiver() {
        // Listen for this to catch changes to the lifecycle status.
        if (scanReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talvario.ACTION_USER_ACTIVITY_STILL");
            filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
            filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");

            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.talvario.ACTION_USER_ACTIVITY_STILL":
                            // The library is telling us that we are not moving.
                            BtScanBootstraper.this.requestScanPause();
                            break;

                        case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                            // The client app's location permission changed, let's reassess scanning.
                            BtScanBootstraper.this.ping();
                            break;

                        case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                            BtScanBootstraper.this.setUiInForeground(true);
                            BtScanBootstraper.this.ping();
                            break;

                        case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                            // Only the flag changes; the next pass triggered by another message
                            // picks it up.
                            BtScanBootstraper.this.setUiInForeground(false);
                            break;

                        case "com.talvario.action.ACTION_SERVICE_RUNNING":
                            boolean isServiceRunning = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                            if (isServiceRunning) {
                                // The receiver uses scanHandler directly rather than a
                                // synchronized helper, so it must make sure the handler exists
                                // first.
                                BtScanBootstraper.ensureHandlerFor(BtScanBootstraper.this);
                                BtScanBootstraper.this.scanHandler.sendEmptyMessage(MESSAGE_START);
                            }
                            break;
                    }
                }
            };
            env.getLocalBroadcastManager().registerReceiver(scanReceiver, filter);
        }
    }
    /**
     * Scanners are created lazily under this object's lock, so the handler thread and other
     * callers share one instance.
     */
    public synchronized BtScanner getSvrScannerInstance() {
        if (svrScanner == null) {
            svrScanner = SvrScanner.create(env, bluetoothHelper, null);
        }
        return svrScanner;
    }

    public synchronized BtScanner getTagScanner() {
        if (tagScanner == null) {
            tagScanner = TagScanner.create(env, bluetoothHelper, this);
        }
        return tagScanner;
    }


    /**
     * Lets evaluateScanState tell whether a scanner exists without creating it.
     */
    public synchronized boolean hasSvrScanner() {
        return svrScanner != null;
    }

    public synchronized boolean hasTagScanner() {
        return tagScanner != null;
    }


    /**
     * @return whether the app UI is in the foreground
     */
    public synchronized boolean isUiInForeground() {
        return uiInForeground;
    }

    /**
     * @return whether the last evaluation decided to scan for servers
     */
    public synchronized boolean isSvrScanning() {
        return svrScanning;
    }

    public synchronized boolean isTagScaning() {
        return tagScanning;
    }

    public synchronized void requestScanPause() {
        ensureHandler();
        scanHandler.sendEmptyMessage(MESSAGE_PAUSE);
    }

    /**
     * Posts MESSAGE_CHECK, which starts a PAUSE_TIME pause unless a pause is running or the last
     * resume was under 120 seconds ago.
     */
    public synchronized void requestScan() {
        ensureHandler();
        scanHandler.sendEmptyMessage(MESSAGE_CHECK);
    }

    /**
     * Queues a re-evaluation with scanning allowed; it is dropped while a pause is running.
     */
    public synchronized void ping() {
        ensureHandler();
        scanHandler.sendEmptyMessage(MESSAGE_PING);
    }

    /**
     * Wi-Fi was lost, so the phone may be leaving: the tag scanner forgets the tags it reported, so
     * tags in range are reported again.
     */
    public synchronized void onWifiLost() {
        // Sent to the handler so that the reset runs on the handler thread, between evaluation
        // passes.
        ensureHandler();
        scanHandler.sendEmptyMessage(MESSAGE_TAG_CHECK);
    }

    private synchronized void setSvrScanningFlag(boolean scanning) {
        svrScanning = scanning;
    }

    private synchronized void setTagScanningFlag(boolean tagScanning) {
        this.tagScanning = tagScanning;
    }

    /**
     * Only an actual change is logged and stored.
     */
    public synchronized void setUiInForeground(boolean isForeground) {
        if (isForeground != uiInForeground) {
            // only log a change
            CLog.i(TAG, "isUiInForeground " + uiInForeground + "->" + isForeground);
            uiInForeground = isForeground;
        }
    }

    /**
     * Toggles within 30 seconds of the last accepted one are ignored, and a still-queued
     * MESSAGE_TOGGLE_OFF is replaced. Example: accepted at uptime 100,000 ms, a call at 120,000 is
     * ignored and one at 131,000 is accepted.
     */
    public synchronized void scheduleToggle(String reason, long toggleDelay) {
        ensureHandler();
        // Uptime rather than Clock, so the 30-second window is measured on the device uptime
        // clock.
        long now = SystemClock.uptimeMillis();
        if (now - lastToggleTime < 30000) {
            return;
        }
        lastToggleTime = now;

        CLog.i(TAG, "toggle: " + reason);
        scanHandler.removeMessages(MESSAGE_TOGGLE_OFF);
        scanHandler.sendEmptyMessageDelayed(MESSAGE_TOGGLE_OFF, toggleDelay);
    }

    /**
     * Dropping pending SET_PAUSE and UNSET_PAUSE messages makes only the latest of pauseScan and
     * resumeScan take effect.
     */
    public synchronized void resumeScan() {
        ensureHandler();
        scanHandler.removeMessages(MESSAGE_SET_PAUSE);
        scanHandler.removeMessages(MESSAGE_UNSET_PAUSE);
        scanHandler.sendEmptyMessage(MESSAGE_UNSET_PAUSE);
    }

    public synchronized void pauseScan() {
        ensureHandler();
        scanHandler.removeMessages(MESSAGE_SET_PAUSE);
        scanHandler.removeMessages(MESSAGE_UNSET_PAUSE);
        scanHandler.sendEmptyMessage(MESSAGE_SET_PAUSE);
    }

    /**
     * Creates the scan handler of the given instance if it doesn't exist yet.
     */
    public static void ensureHandlerFor(BtScanBootstraper sbs) {
        sbs.ensureHandler();
    }

    /**
     * These static accessors expose an instance's collaborators and flag setters to code that
     * holds a reference to it.
     */
    public static BluetoothScanConfig getBluetoothHelper(BtScanBootstraper sbs) {
        return sbs.bluetoothHelper;
    }

    public static CoreEnv getEnv(BtScanBootstraper sbs) {
        return sbs.env;
    }

    public static void setTagScanningFor(BtScanBootstraper sbs, boolean scanning) {
        sbs.setTagScanningFlag(scanning);
    }

    public static void setSvrScanningFor(BtScanBootstraper btScanBootstraper, boolean scanning) {
        btScanBootstraper.setSvrScanningFlag(scanning);
    }
}
