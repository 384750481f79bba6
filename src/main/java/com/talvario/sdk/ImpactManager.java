/*
 * Turns tag impacts and phone-only impact broadcasts into a series of impact alerts posted to the
 * app server. It also relays the server's response to the app when the notification policy allows
 * it. Each incoming impact is posted onto an "ImpactProcessor" handler thread, created on demand,
 * whose ImpactHandler runs an IDLE -> RECORDING -> SENDING -> IDLE state machine driven by delayed
 * messages. While recording, START_SENDING builds an alert every 10 seconds and puts it on a
 * shared blocking queue, which a separate network thread drains, retrying failed posts. Once
 * recording has stopped and the queue is empty, the network thread asks the handler to stop, which
 * resets the state and tears down both threads until the next impact.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.ImpactData;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.tuple.AuxiliaryPhoneImpactDataTuple;
import com.talvario.sdk.tuple.AuxiliaryTagImpactDataTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through get(CoreEnv) as a single process-wide instance. The handler, its thread and the
 * network thread are created per impact cycle and released in stopImpactProcessing.
 */
public class ImpactManager {
    private static final String TAG = "ImpactManager";
    private final CoreEnv env;
    private final DriveDb driveDb;
    private final CmtLocationManager locationManager;
    private final AnomalyChecker anomalyChecker;
    /**
     * Runs AlertSenderRunnable; created in queueAlert when absent, and interrupted and cleared in
     * stopImpactProcessing.
     */
    private Thread networkThread;
    private BroadcastReceiver phoneOnlyImpactReceiver;
    /**
     * Last policy read from the internal configuration in postImpactAlert; it decides whether
     * server responses are broadcast, and it is reset to null when the network thread finishes an
     * impact.
     */
    private CrashDetectorAppNotificationPolicy clientNotificationPolicy = null;

    public ImpactManager(CoreEnv env, DriveDb driveDb, CmtLocationManager locationManager, AnomalyChecker anomalyChecker) {
        this.env = env;
        this.driveDb = driveDb;
        this.locationManager = locationManager;
        this.anomalyChecker = anomalyChecker;
        // Registering here means phone-only impact broadcasts are handled as soon as the instance
        // exists.
        registerPhoneOnlyReceiver();
    }

    private static ImpactManager instance;

    /**
     * Snapshot of one impact's timing and location, taken when the session is created. Subclasses
     * supply the filter clock, the location lookup, and the id that tells a new impact apart from
     * a repeat of the current one.
     */
    public abstract class ImpactSession {
        public final ImpactData data;
        public boolean tagBased;
        public final long startElapsedMs;
        public final long elapsedSec;
        public final long startTimestampSec;
        public final long filterClock;
        public Location location;
        /**
         * Seconds between the impact and the moment it was reported, copied from
         * ImpactData.secondsAgo.
         */
        public int impactAgeSec;

        public ImpactSession(ImpactData data) {
            this.data = data;
            // Must be set before the timing fields and getFilterTimestamp, because they all
            // subtract it.
            this.impactAgeSec = data.secondsAgo;
            this.startElapsedMs = elapsedRealtime();
            // Back-dates the monotonic clock to the moment of impact; e.g. startElapsedMs 125400
            // with an age of 5 gives 125 - 5 = 120 seconds.
            this.elapsedSec = startElapsedMs / 1000 - impactAgeSec;
            // Applies the same back-dating to the wall clock, in epoch seconds.
            this.startTimestampSec = Clock.now() / 1000 - impactAgeSec;
            this.filterClock = getFilterTimestamp();
            CLog.di(TAG, "start", "new impact phTs=" + startTimestampSec + " sec=" + impactAgeSec + " fe=" + filterClock + " ela=" + elapsedSec + " count=" + data.count);
            // The overridden lookup runs before any subclass constructor body, so for a TagImpact
            // tagTrip is still null at this point.
            this.location = getLocation();
        }

        public abstract long getFilterTimestamp();

        public abstract long getImpactId();

        public abstract Location getLocation();
    }

    /**
     * Session for an impact reported by a tag; later reports with the same count extend this
     * session instead of starting a new one.
     */
    public class TagImpact extends ImpactSession {
        public final TagTrip tagTrip;
        /**
         * Elapsed-realtime milliseconds of the latest extension; it starts at the session start
         * and moves forward through refreshExtension.
         */
        public long extendedUntil;
        /**
         * True until createImpactAlert builds the first alert, which is the only tag alert that
         * reschedules START_SENDING by itself.
         */
        public boolean pendingFirstPost = true;

        public TagImpact(TagTrip trip, TagImpactData data) {
            super(data);
            tagTrip = trip;
            // Recomputed now that tagTrip is set, so the trip's last location can be used; the
            // value taken in the superclass constructor could not use it.
            location = getLocation();
            tagBased = true;
            extendedUntil = startElapsedMs;
        }

        @Override
        public long getFilterTimestamp() {
            // Filter engine clock converted to seconds, then back-dated by the impact age.
            return env.getFilterEngine().getClock() / 1000 - impactAgeSec;
        }

        @Override
        public long getImpactId() { return data.count; }

        @Override
        public Location getLocation() {
            // Tries the current fix first, then the last known fix, then the trip's last location.
            Location l = locationManager.getLocation();
            if (l == null && locationManager.getLastKnownLocation() != null) {
                l = locationManager.getLastKnownLocation();
            }
            if (l == null && tagTrip != null) {
                l = tagTrip.getLastLocation();
            }
            // When both a fix and a trip location exist, the later epoch wins; e.g. a fix at epoch
            // 100 and a trip location at 130 yield the trip location.
            if (l != null && tagTrip != null && tagTrip.getLastLocation() != null) {
                if (l.epoch < tagTrip.getLastLocation().epoch) {
                    l = tagTrip.getLastLocation();
                }
            }
            return l;
        }

        public void refreshExtension() {
            extendedUntil = elapsedRealtime();
        }
    }

    /**
     * Session for a phone-only impact; it has no extension, so its alert window is measured from
     * creation only.
     */
    public class PhoneImpact extends ImpactSession {
        public PhoneImpact(PhoneImpactData data) {
            super(data);
            tagBased = false;
        }

        @Override
        public long getFilterTimestamp() { return ((PhoneImpactData)data).phoneTs; }

        /**
         * The guid is the id; a repeat of the same guid reuses the session and keeps its original
         * deadline.
         */
        @Override
        public long getImpactId() { return ((PhoneImpactData)data).guid; }

        @Override
        public Location getLocation() {
            // Same fallback as TagImpact, but with no trip step.
            Location l = locationManager.getLocation();
            if (l == null && locationManager.getLastKnownLocation() != null) {
                l = locationManager.getLastKnownLocation();
            }
            return l;
        }
    }

    /**
     * Monotonic milliseconds since boot, so the scheduling deadlines do not move when the wall
     * clock changes.
     */
    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Processes messages and posted runnables on the ImpactProcessor looper. The state field is
     * also read from other threads, so it is accessed under this handler's monitor.
     */
    public class ImpactHandler extends Handler {
        /**
         * 0 IDLE, 1 RECORDING, 2 SENDING, as named by stateName.
         */
        private int state = 0;
        private ImpactSession currentImpact;
        /**
         * Id of the impact whose full tick history was last fetched; a different id triggers a
         * history fetch instead of an incremental update.
         */
        private long lastImpactId = 0L;

        private String stateName(int s) {
            switch (s) {
                case 0:
                    return "IDLE";

                case 1:
                    return "RECORDING";

                case 2:
                    return "SENDING";

                default:
                    return "UNKNOWN";
            }
        }

        public ImpactHandler(Looper looper) {
            super(looper);
        }

        // Valid state transitions are:
        //  IDLE -> RECORDING -> SENDING -> IDLE
        public void startOrExtendImpact(TagTrip trip, ImpactData data) {
            // Rejects data that does not match the trip argument: tag data needs a TagTrip, and
            // phone data must arrive without one.
            if (data == null) {
                CLog.w(TAG, "Attempting to start or extend impact with null impact data");
                return;
            } else if (trip == null && data.isTagImpact) {
                CLog.w(TAG, "Attempting to start or extend tag-impact with null TagTrip data");
                return;
            } else if (trip != null && !data.isTagImpact) {
                CLog.e(TAG, "Attempting to record phone impact but sent TagTrip data");
                return;
            }

            long impactAlertLifespan = env.getInternalConfiguration().getImpactAlertLifespan();
            long targetTime = 0L;

            // Tag and phone impacts are mutually exclusive; an impact of the other kind arriving
            // while one is active is logged and dropped.
            if (data.isTagImpact) {
                if (currentImpact != null && !currentImpact.tagBased) {
                    CLog.e(TAG, "Attempting to start or extend tag impact in the middle of phone impact");
                    return;
                }

                // With no session, or a different count, a new session and its tick loop start;
                // the same count only moves extendedUntil to now.
                if (currentImpact == null || currentImpact.getImpactId() != data.count) {
                    currentImpact = new TagImpact(trip, (TagImpactData)data);
                    startTickLoop();
                } else {
                    TagImpact tagImpact = (TagImpact)currentImpact;
                    tagImpact.refreshExtension();
                }
                // The deadline is the later of the lifespan end and the last extension plus the
                // extension seconds; e.g. start 1,000,000 ms, lifespan 60,000, an extension at
                // 1,030,000 and 20 s give max(1,060,000, 1,050,000) = 1,060,000.
                targetTime = Math.max(
                        currentImpact.startElapsedMs + impactAlertLifespan,
                        ((TagImpact)currentImpact).extendedUntil + env.getInternalConfiguration().getImpactTimerExtensionSeconds()*1000
                );
            } else {
                if (currentImpact != null && currentImpact.tagBased) {
                    CLog.e(TAG, "Attempting to record phone-only impact while recording tag impact");
                    return;
                }

                if (currentImpact == null || currentImpact.getImpactId() != ((PhoneImpactData)data).guid) {
                    currentImpact = new PhoneImpact((PhoneImpactData)data);
                    startTickLoop();
                }
                // The phone deadline depends only on the session start, so repeats of the same
                // guid do not lengthen it.
                targetTime = currentImpact.startElapsedMs + impactAlertLifespan;
            }

            locationManager.onStartOrExtendAlert(impactAlertLifespan);
            anomalyChecker.checkNetworkEnvironmentNow(true);
            // Negative once the deadline has passed; Handler treats a negative delay as zero, so
            // STOP_RECORDING then runs at once.
            long delta = targetTime - elapsedRealtime();

            // Cancelling STOP_SENDING brings an impact that was in SENDING back into RECORDING,
            // instead of letting the ten-minute cap end it.
            removeMessages(STOP_RECORDING);
            removeMessages(STOP_SENDING);
            sendEmptyMessageDelayed(STOP_RECORDING, delta);

            // Written under the monitor because getState, isImpactActive and isRecording read it
            // from other threads.
            synchronized (this) {
                // start or extend
                if (state != 1) {
                    CLog.i(TAG,"startOrExtendImpact: " + stateName(state) + "->" + stateName(1) + " id=" + currentImpact.getImpactId());
                    state = 1;
                }
            }
        }

        public synchronized int getState() {
            return state;
        }

        /**
         * Runs once per new session. It notifies listeners, replaces any pending START_SENDING
         * with an immediate one, and pushes the impact's auxiliary tuple into the filter engine.
         */
        private void startTickLoop() {
            Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
            env.getLocalBroadcastManager().sendBroadcast(intent);
            removeMessages(START_SENDING);
            sendEmptyMessage(START_SENDING);
            pushAuxiliaryData();
        }

        /**
         * Returns null when no session exists. Otherwise it builds the alert from the session
         * snapshot, plus the id of the drive being recorded if there is one.
         */
        public ImpactAlert createImpactAlert() {
            String driveId = null;
            ImpactAlert alert = null;
            if (currentImpact == null){
                return null;
            }

            // Exact class check; anything other than a PhoneImpact is handled as a tag alert.
            boolean isPhoneImpact = currentImpact.getClass() == PhoneImpact.class;

            TripSummary summary = driveDb.getRecordingDriveSummary();
            if (summary != null) {
                driveId = summary.driveId;
            }

            if (isPhoneImpact) {
                // Every phone alert schedules the next START_SENDING 10 seconds out. For phone
                // impacts the next message therefore stays pending even after handleMessage stops
                // rescheduling in SENDING state.
                alert = new ImpactAlertPhone((PhoneImpactData)currentImpact.data, currentImpact.elapsedSec, currentImpact.startTimestampSec, currentImpact.filterClock, currentImpact.location, driveId, env.getNonStartReasons());
                removeMessages(END_ALERT);
                removeMessages(START_SENDING);
                sendEmptyMessageDelayed(START_SENDING, 10*1000);
            } else {
                TagImpact tagImpact = (TagImpact)currentImpact;
                alert = new ImpactAlertTag(tagImpact.tagTrip, (TagImpactData)tagImpact.data, tagImpact.elapsedSec, tagImpact.startTimestampSec, tagImpact.filterClock, tagImpact.location, driveId, env.getNonStartReasons());
                // Only the first tag alert schedules the next START_SENDING here; later tag alerts
                // rely on handleMessage, which reschedules only while RECORDING.
                if (tagImpact.pendingFirstPost) {
                    removeMessages(END_ALERT);
                    removeMessages(START_SENDING);
                    sendEmptyMessageDelayed(START_SENDING, 10*1000);
                    ((TagImpact) currentImpact).pendingFirstPost = false;
                }
            }

            // With tick reporting on, the first alert for an impact id carries tick history
            // reaching back past the impact, and later alerts carry only the ticks added since.
            if (env.getInternalConfiguration().getImpactAlertReportTicksMode()) {
                if (lastImpactId != currentImpact.getImpactId()) {
                    lastImpactId = currentImpact.getImpactId();
                    int bufferHistorySeconds;
                    if (isPhoneImpact) {
                        bufferHistorySeconds = env.getInternalConfiguration().getPhoneImpactBufferHistorySeconds();
                    } else {
                        bufferHistorySeconds = env.getInternalConfiguration().getTagImpactBufferHistorySeconds();
                    }
                    // e.g. an impact 5 seconds old with a 30-second buffer requests 35 seconds of
                    // history.
                    int requestedTicksHistorySeconds = currentImpact.impactAgeSec + bufferHistorySeconds;
                    CLog.i(TAG, String.format(Locale.US, "Fetching %d seconds of historical tick data for for first impact posting (impactBufferHistorySeconds = %d, impactTimeDelta = %d).", requestedTicksHistorySeconds, bufferHistorySeconds, currentImpact.impactAgeSec));
                    alert.ticks = env.getFilterEngine().retrieveTicksHistory(0, requestedTicksHistorySeconds);
                    CLog.i(TAG, "Retrieve ticks... " + alert.ticks.length() + " bytes: " + alert.ticks.substring(0, Math.min(20, alert.ticks.length())));
                } else {
                    alert.ticks = env.getFilterEngine().updateTicksHistory(0);
                    CLog.i(TAG, "Update ticks... " + alert.ticks.length() + " bytes: " + alert.ticks.substring(0, Math.min(20, alert.ticks.length())));
                }
            }
            return alert;
        }

        /**
         * Pushes a JSON tuple describing the current impact into the filter engine under
         * "impact_auxiliary_data". Nulls are serialized explicitly, e.g. a missing drive offset.
         */
        private void pushAuxiliaryData() {
            if (currentImpact == null) {
                CLog.w(TAG, "pushAuxiliaryDataToTicks: no impact");
                return;
            }

            Long elapsedFromDriveStart = null;
            TripSummary tripSummary = driveDb.getRecordingDriveSummary();
            if (tripSummary != null) {
                long driveStartTime = tripSummary.start.ts.getTime();
                // Seconds since the recording drive started; stays null when no drive is
                // recording.
                elapsedFromDriveStart = (Clock.now() - driveStartTime) / 1000L;
            }

            // Build the tuples for phone-only or tag impacts
            String json;
            if (currentImpact.tagBased) {
                TagImpact tagImpact = (TagImpact) currentImpact;
                String mac = tagImpact.tagTrip != null ? tagImpact.tagTrip.tagMacAddress : null;
                // Falls back to 0 for both offset and count when the session has no data.
                int logOffset = tagImpact.data != null ? ((TagImpactData) tagImpact.data).logOffset : 0;
                int count = tagImpact.data != null ? ((TagImpactData)tagImpact.data).count : 0;

                AuxiliaryTagImpactDataTuple tuple = new AuxiliaryTagImpactDataTuple(mac, elapsedFromDriveStart, logOffset, count);
                json = GsonHelper.getBuilder().serializeNulls().create().toJson(tuple, new TypeToken<AuxiliaryTagImpactDataTuple>() {}.getType());
            }
            else {
                long impactId = currentImpact.getImpactId();
                AuxiliaryPhoneImpactDataTuple tuple = new AuxiliaryPhoneImpactDataTuple(elapsedFromDriveStart, impactId);
                json = GsonHelper.getBuilder().serializeNulls().create().toJson(tuple, new TypeToken<AuxiliaryPhoneImpactDataTuple>() {}.getType());
            }

            env.getFilterEngine().pushJSON("impact_auxiliary_data", json);
        }

        /**
         * Message codes handled in handleMessage; they only need to differ from one another within
         * this handler.
         */
        private static final int START_SENDING = 1000;
        private static final int STOP_RECORDING = 1001;
        private static final int STOP_SENDING = 1002;
        private static final int END_ALERT = 1003;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Builds and queues one alert, then schedules the next one in 10 seconds, but only
                // while RECORDING.
                case START_SENDING: {
                    ImpactAlert impactAlert = createImpactAlert();
                    queueAlert(impactAlert);

                    synchronized (this) {
                        if (state == 1) {
                            removeMessages(START_SENDING);
                            sendEmptyMessageDelayed(START_SENDING, 10*1000);
                        } else {
                            CLog.i(TAG, "Finished creating impact messages");
                        }
                    }
                    break;
                }
                case STOP_RECORDING: {
                    // Moves to SENDING even if the state was not RECORDING, and arms a 10-minute
                    // STOP_SENDING cap. Normally the network thread sends STOP_SENDING sooner,
                    // once the queue drains.
                    removeMessages(STOP_RECORDING);
                    if (currentImpact != null) {
                    synchronized (this) {
                            if (state != 1) {
                                CLog.w(TAG, "Received STOP_RECORDING when not recording");
                            }
                            // stop
                            state = 2;
                            // Set a cap on how long we will continue to send messages to the app.
                            removeMessages(STOP_SENDING);
                            sendEmptyMessageDelayed(STOP_SENDING, 10*60*1000);
                            CLog.i(TAG, "Scheduled STOP_SENDING timeout");
                        }
                    } else {
                        CLog.w(TAG, "Received STOP_RECORDING when null impact");
                    }
                    break;
                }
                // Drops unsent alerts and returns to IDLE. It then notifies listeners and tears
                // down the handler and network threads, which ensureHandler and queueAlert
                // recreate for the next impact.
                case STOP_SENDING: {
                    removeMessages(STOP_SENDING);
                    int queueSize = alertQueue.size();

                    if (queueSize == 0) {
                        CLog.i(TAG, "ending impact alert after all messages sent");
                    } else {
                        CLog.w(TAG, "ending impact alert with " + queueSize + " messages unsent");
                    }
                    alertQueue.clear();
                    currentImpact = null;

                    synchronized (this) {
                        state = 0;
                    }

                    Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                    env.getLocalBroadcastManager().sendBroadcast(intent);

                    stopImpactProcessing();
                    break;
                }
                default: {
                    CLog.w(TAG, "Received unexpected message " + msg.what);
                    break;
                }
            }
        }
    }

    /**
     * quitSafely lets messages that are already due finish, then ends the looper. The interrupt
     * makes the network thread's take or sleep throw InterruptedException, ending its loop.
     */
    private synchronized void stopImpactProcessing() {
        handlerThread.quitSafely();
        handlerThread = null;
        impactHandler = null;
        if (networkThread != null) {
            networkThread.interrupt();
            networkThread = null;
        }
    }

    /**
     * Filled by the handler thread and drained by the network thread; cleared in STOP_SENDING.
     */
    private final LinkedBlockingQueue<ImpactAlert> alertQueue = new LinkedBlockingQueue<>();

    /**
     * Consumer loop for the network thread; it ends the impact once everything queued has been
     * posted after recording stopped.
     */
    public class AlertSenderRunnable implements Runnable {

        private AlertSenderRunnable() {
        }

        @Override
        public void run() {
            try {
                do {
                    // Blocks until an alert is available; postImpactAlert returns after success or
                    // a failure it will not retry.
                    ImpactAlert impactAlert = alertQueue.take();
                    ImpactManager.this.postImpactAlert(impactAlert);

                    // interrupted() clears the flag. Turning it into an exception exits the loop
                    // when an interrupt arrived during a post that did not itself throw.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                } while (!alertQueue.isEmpty() || impactHandler == null || impactHandler.getState() != 2);
                // Hands the shutdown to the handler thread, which clears the queue and tears
                // everything down.
                impactHandler.sendEmptyMessage(ImpactHandler.STOP_SENDING);
                clientNotificationPolicy = null;
            } catch (InterruptedException e) {
                // break out of loop
            }
            CLog.i(TAG, "NetworkThreadRunnable exit");
        }
    }

    /**
     * True in RECORDING or SENDING; reports IDLE when no handler exists.
     */
    public synchronized boolean isImpactActive() {
        int state = 0;
        if (impactHandler != null) {
            synchronized (impactHandler) {
                state = impactHandler.state;
            }
        }
        return state == 1 || state == 2;
    }

    /**
     * True only in RECORDING.
     */
    public synchronized boolean isRecording() {
        int state = 0;
        if (impactHandler != null) {
            synchronized (impactHandler) {
                state = impactHandler.state;
            }
        }
        return state == 1;
    }

    private ImpactHandler impactHandler;
    private HandlerThread handlerThread = null;

    /**
     * Listens on the local broadcast manager for the phone-only impact action and passes each
     * matching intent to handlePhoneOnlyIntent.
     */
    public void registerPhoneOnlyReceiver() {
        phoneOnlyImpactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().equals("com.talvario.action.ACTION_PHONE_ONLY_IMPACT")) {
                    CLog.w(TAG, "Unexpected intent picked up by impact manager " + intent.toString());
                    return;
                }

                CLog.i(TAG, "Received phone-only impact broadcast in ImpactManager");
                handlePhoneOnlyIntent(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.ACTION_PHONE_ONLY_IMPACT");
        env.getLocalBroadcastManager().registerReceiver(phoneOnlyImpactReceiver, intentFilter);
        CLog.i(TAG, "registered receiver for phone-only impacts");
    }

    /**
     * Creates the instance with its collaborators on first call; synchronized on the class, so
     * concurrent first calls share one instance. The env passed on later calls is ignored.
     */
    public static synchronized ImpactManager get(CoreEnv env) {
        ImpactManager inst = ImpactManager.instance;
        if (inst == null) {
            ImpactManager.instance = new ImpactManager(env, DriveDb.get(env.getContext()), CmtLocationManager.get(env), AnomalyChecker.get(env.getContext()));
            inst = ImpactManager.instance;
        }
        return inst;
    }

    /**
     * Builds a fresh request on each attempt and refreshes the alert's impact time delta before
     * sending it. Returns after success, a 4xx code or a local failure; other failures retry every
     * 5 seconds until success or an interrupt.
     */
    public void postImpactAlert(ImpactAlert impactAlert) throws InterruptedException {
        NetworkResultStatus status = NetworkResultStatus.NETWORK_FAILURE;
        while (status != NetworkResultStatus.SUCCESS) {
            AppServerImpactAlertTask task;
            if (impactAlert.isTagImpact) {
                task = new AppServerImpactAlertTask(env.getContext(), (ImpactAlertTag) impactAlert);
            } else {
                task = new AppServerImpactAlertTask(env.getContext(), (ImpactAlertPhone) impactAlert);
            }

            impactAlert.updateImpactTimeDelta();
            status = task.makeRequest();

            // Re-read after every request, so a configuration change takes effect for this alert's
            // response.
            CrashDetectorAppNotificationPolicy _policy = env.getInternalConfiguration().getCrashDetectorClientNotificationPolicy();
            if (_policy != clientNotificationPolicy) {
                CLog.i(TAG, "crash_detector_app_notification_policy: " + clientNotificationPolicy + " -> " + _policy);
                clientNotificationPolicy = _policy;
            }

            if (status != NetworkResultStatus.SUCCESS) {
                // 4xx codes are treated as final, and the alert is dropped without retrying.
                if (task.getCode() >= 400 && task.getCode() < 500) {
                    CLog.w(TAG, "server rejected impact, code=" + task.getCode() + impactAlert);
                    break;
                } else if (status == NetworkResultStatus.LOCAL_FAILURE) {
                    // This should only happen when deserializing the response into a JSONObject
                    if (clientNotificationPolicy != CrashDetectorAppNotificationPolicy.never){
                        CLog.w(TAG, "error in deserializing the response, not going to send raw data to app");
                    }
                    break;
                } else {
                    CLog.i(TAG, "post impact failed, sleeping");
                    // Interruptible; the interrupt from stopImpactProcessing ends the loop with
                    // InterruptedException.
                    Thread.sleep(5000);
                }
            } else {
                JSONObject jsonBody = task.getResponse();
                // Only a non-empty JSON body is considered for broadcasting.
                if (jsonBody != null && jsonBody.length() != 0) {
                    CLog.i(TAG, "impact body response received");
                    if (Sp.getBooleanPreference(env.getSp(), "log_impact_response_body", AppConfiguration.PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT)) {
                        CLog.i(TAG, "impact response body: " + task.getResponseBody());
                    }

                    //evaluate crash_detector_app_notification_policy
                    switch (clientNotificationPolicy) {
                    case always:
                        broadcastImpactJson(impactAlert, task.getResponseBody());
                        break;
                    case backend_verified_only:
                        Boolean cmtVerifiedFlag = null;
                        try {
                            // A missing or non-boolean cmt_verified leaves the flag null, which is
                            // handled as not verified.
                            if (jsonBody.has("cmt_verified")) {
                                cmtVerifiedFlag = jsonBody.getBoolean("cmt_verified");
                            }
                        } catch (JSONException e) {
                        }
                        if (cmtVerifiedFlag != null && cmtVerifiedFlag) {
                            broadcastImpactJson(impactAlert, task.getResponseBody());
                        } else {
                            CLog.i(TAG, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app: cmt_verified=" + cmtVerifiedFlag);
                        }
                        break;
                    case never:
                        CLog.i(TAG, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app");
                    }
                } else {
                    CLog.i(TAG, "impact body response empty");
                }
            }
        }
    }

    /**
     * Hands the raw response body to the app as an extra on a local broadcast.
     */
    private void broadcastImpactJson(ImpactAlert alert, String impactJson) {
        CLog.i(TAG, "sending notification for local id " + alert.getImpactId() + " to app");
        Intent intent = new Intent("com.talvario.action.ACTION_IMPACT_DETECTED");
        intent.putExtra("com.talvario.extra.EXTRA_IMPACT_JSON", impactJson);
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Can be called from any thread; the work moves to the handler thread so that session changes
     * happen there. Holding the manager's lock keeps ensureHandler and the post on the same
     * handler that stopImpactProcessing may clear.
     */
    public void onTagImpact(final TagTrip tag, final TagImpactData data) {
        synchronized (this) {
            ensureHandler();
            impactHandler.post(new Runnable() {
                public void run() {
                    impactHandler.startOrExtendImpact(tag, data);
                }
            });
        }
    }

    /**
     * Parses the JSON extra with Gson. Any exception during parsing or logging is caught and
     * logged, and the impact is dropped.
     */
    private synchronized void handlePhoneOnlyIntent(Intent intent) {
        try {
            final String json = intent.getStringExtra("com.talvario.EXTRA_PHONE_ONLY_IMPACT_DATA");
            final PhoneImpactData phoneImpactData = GsonHelper.getGson().fromJson(json, new TypeToken<PhoneImpactData>() {
            }.getType());
            CLog.i(TAG, "Received phone-only impact data: " + phoneImpactData.toString());

            synchronized (this) {
                ensureHandler();
                impactHandler.post(new Runnable() {
                    public void run() {
                        // A null trip marks the data as a phone impact for the checks in
                        // startOrExtendImpact.
                        impactHandler.startOrExtendImpact(null, phoneImpactData); // no TagTrip for phone-only impacts
                    }
                });
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to parse phone-only impact data", e);
        }
    }

    /**
     * Creates the handler thread and its handler once per impact cycle; getLooper blocks until the
     * thread's looper is ready.
     */
    private synchronized void ensureHandler() {
        if (impactHandler == null) {
            handlerThread = new HandlerThread("ImpactProcessor");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            impactHandler = new ImpactHandler(looper);
        }
    }

    /**
     * Called on the handler thread. It starts the network thread on the first alert of a cycle,
     * since stopImpactProcessing clears the field.
     */
    private void queueAlert(ImpactAlert impactAlert) {
        alertQueue.add(impactAlert);

        if (networkThread == null) {
            CLog.i(TAG, "Starting NetworkThreadRunnable");
            networkThread = new Thread(new AlertSenderRunnable(), "NetworkThreadRunnable");
            networkThread.start();
        }
    }

}
