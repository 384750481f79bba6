/*
 * Turns a fast run of screen on/off events into a panic alert that is posted to the server. Screen
 * broadcasts are delivered on a dedicated handler thread, where addScreenChange counts recent
 * events and the proximity sensor can wipe the count. A match publishes PENDING and schedules
 * START_DELAYED; after the delay, START builds one PanicAlertState and falls through to PING,
 * which posts the message and publishes COMPLETE and then NONE. CANCEL and CONFIRM from callers
 * cut the delay short. Tag connection and disconnection register and unregister the receivers, and
 * subscribers follow every step through the BehaviorSubject.
 */
package com.talvario.ixviria.util.new_panic_flow;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.CoreEnv;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.TagConnectionStatusObserver;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.PanicAlertStatus;
import com.talvario.sdk.types.TagConnectionStatus;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.StringUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Sends a panic alert message after the screen has been switched on/off in quick succession.
 */
public class PowerButtonPanicAlertTrigger implements SensorEventListener {
    public static final String TAG = "PowerButtonPanicAlertTrigger";

    /**
     * Cap on the location deque; when a 16th fix arrives, the oldest one is dropped.
     */
    private static final long MAX_LOCATIONS_TO_RETAIN = 15;
    /**
     * Unused in the code shown here; alerts end after a single PING.
     */
    private static final long PANIC_ALERT_DURATION_MS = TimeUnit.MINUTES.toMillis(5);
    // for handler
    private static final int QUIT = 1000;
    /**
     * Message codes for PowerButtonHandler; START, CONFIRM and PING share one fall-through chain,
     * so their order inside handleMessage matters.
     */
    private static final int LISTEN = 1001;
    private static final int STOP_PROXIMITY_SENSOR = 1002;

    private static final int PING = 1003;
    private static final int STOP_RECORDING = 1004;
    private static final int START = 1005;
    private static final int CANCEL = 1006;
    private static final int START_DELAYED = 1007;
    private static final int CONFIRM = 1008;
    private static final int LOCATION_RECEIVED = 1009;      // retain a queue of location events

    /**
     * Lazily created singleton returned by get(CoreEnv).
     */
    private static PowerButtonPanicAlertTrigger sTrigger;

    /**
     * Readings from 0 up to, but not including, this value count as "covered" and wipe the screen
     * log.
     */
    private static final float CLOSE_PROXIMITY = 1.0f;
    /**
     * Serves twice: as the largest gap allowed between the newest two screen events, and as how
     * long the proximity sensor keeps listening after each accepted event.
     */
    private static final long INTER_PING_DELAY_MS = 10 * 1000;

    private static final int MAX_SCREEN_EVENTS = 20;
    /**
     * Timestamps of the most recent accepted screen events, newest at index 0. Slots reset by
     * clearScreenLog hold 0.
     */
    private final long[] mScreenTs = new long[MAX_SCREEN_EVENTS];

    private final PowerButtonHandler mHandler;
    private final CoreEnv mEnv;
    private final TagStatusManager mTagStatusManager;

    private boolean mIsProximityListenerActive = false;
    /**
     * -1 until the sensor first reports; only written to the log.
     */
    private float mLastProximity = -1;
    private int mScreenEventCountForAlarm = 3;      // configured in readConfiguration
    private long mScreenEventMillisForAlarm = 8000; // configured in readConfiguration
    private long mMinElapsedScreenEvents = 100;     // configured in readConfiguration
    private boolean mAlertBeforeSending = true;
    private long mDelayBeforeSending = 10 * 1000;        // min send delay before any panic msg sent
    /**
     * Null until readConfiguration first runs. screenChange unboxes it.
     */
    private Boolean mIsButtonEnabled;

    /**
     * Holds the latest status, so getStatus and new subscribers always see the current value. The
     * constructor seeds it with NONE.
     */
    private final BehaviorSubject<PanicAlertStatus> mSubject = BehaviorSubject.create();     // status updates for subscribers

    public enum RecordingState {
        IDLE,                       // ready to start
        RECORDING,
        /**
         * Set only by STOP_RECORDING. START refuses to begin while state is anything other than
         * IDLE.
         */
        SENDING                     // after STOP_RECORDING sent but before PING sent
    }

    /**
     * Each instance starts its own HandlerThread, and get() is what keeps that to one. Tag
     * connection events drive listening on and off from here on.
     */
    public PowerButtonPanicAlertTrigger(CoreEnv env, TagStatusManager tagStatusManager) {
        this.mEnv = env;
        this.mTagStatusManager = tagStatusManager;

        CLog.i(TAG, "constructor");

        // Run the handler on a separate thread so the main thread is not blocked.
        HandlerThread thread = new HandlerThread("PowerButtonHandler");
        thread.start();
        Looper looper = thread.getLooper();

        mHandler = new PowerButtonPanicAlertTrigger.PowerButtonHandler(looper);

        TagConnectionStatusObserver.get().subscribe(new OnNextObserver<TagConnectionStatus>() {
            @Override
            public void onNext(TagConnectionStatus i) {
                if (i == TagConnectionStatus.CONNECTED) {
                    onTagConnection();
                } else if (i == TagConnectionStatus.DISCONNECTED) {
                    onTagDisconnection();
                }
            }
        });

        mSubject.onNext(new PanicAlertStatus(PanicAlertStatus.State.NONE));
    }

    /**
     * Runs on the handler thread because the screen receiver is registered with the handler.
     * Returns true when the last mScreenEventMillisForAlarm ms hold at least
     * mScreenEventCountForAlarm events, the new one included. Events closer together than
     * mMinElapsedScreenEvents (40 ms after configuration) are treated as bounce and are not
     * stored.
     */
    private boolean addScreenChange(long ts) {
        CLog.v(TAG, "addScreenChange");
        long elapsed = ts - mScreenTs[0];
        if (0 < mMinElapsedScreenEvents && elapsed < mMinElapsedScreenEvents) {
            CLog.i(TAG, "Dropping screen change " + elapsed);
            return false;
        }

        // retain seen events, filter in latter function
        for (int i = MAX_SCREEN_EVENTS - 1; i > 0; i--) {
            mScreenTs[i] = mScreenTs[i - 1];
        }
        mScreenTs[0] = ts;

        long[] elapsedTs = new long[MAX_SCREEN_EVENTS];
        for (int i = 0; i < MAX_SCREEN_EVENTS; i++) {
            // elapsedTs[0] is always 0, which is the event just added.
            elapsedTs[i] = ts - mScreenTs[i];
        }

        // see how proximity conditions develop over the next several seconds
        startProximityListener();

        // if this was a slow button double press, don't send alarm
        if (elapsedTs[1] > INTER_PING_DELAY_MS) {
            return false;
        }
        StringBuilder stringBuilder = new StringBuilder("elapsed: ");
        for (int i=0; i<MAX_SCREEN_EVENTS; i++) {
            // only log events from the last five minutes
            if (elapsedTs[i] < 300000L) {
                stringBuilder.append(elapsedTs[i]).append(" ");
            }
        }
        // use the proximity reading from the prior invocation
        stringBuilder.append("prox=").append(mLastProximity);

        // Counts the leading run of events that fall within the window. Example with 8000 ms and 5
        // events: presses at 0, 1000, 2000, 3000 and 4000, with the one before at -20000, give
        // elapsed values 0, 1000, 2000, 3000, 4000, 24000. The loop stops at i=5, and 5 >= 5
        // raises a panic.
        int i = 0;
        for (i=0; i<MAX_SCREEN_EVENTS; i++) {
            if (elapsedTs[i] > mScreenEventMillisForAlarm) {
                CLog.v(TAG, "i " + i + " " + elapsedTs[i] + " > " + mScreenEventMillisForAlarm);
                break;
            }
        }
        boolean panic = (i >= mScreenEventCountForAlarm);

        CLog.i(TAG, stringBuilder.append(" panic=").append(panic).toString());

        return panic;
    }

    /**
     * Resets detection so that LISTEN and QUIT start from an empty history.
     */
    private void clear() {
        CLog.v(TAG, "clear");
        clearScreenLog();
    }

    private void clearScreenLog() {
        for (int i=0; i<MAX_SCREEN_EVENTS; i++) {
            mScreenTs[i] = 0;
        }
    }

    /**
     * Per-alert data, created by PowerButtonHandler.create and discarded when the alert completes
     * or is cancelled.
     */
    public class PanicAlertState {
        public final long startTs;

        // constant across panic event
        public final String phoneAlertId;
        /**
         * Incremented by getNextMessage after each message is built, so the first message carries
         * 0.
         */
        public int counter = 0;             // incremented with each ping
        public final TagSummary tagStatus;
        public PanicAlertLocationOnly.UserAction userAction = null;

        /**
         * Captures the tag summary and the start time once, so every message of this alert carries
         * the same values. The message code sets the initial userAction: CANCEL gives suppress,
         * CONFIRM gives confirm, and START or START_DELAYED leave it null.
         */
        public PanicAlertState(Message msg) {
            tagStatus = mTagStatusManager.getConnectedTagSummary();
            startTs = Clock.now();
            phoneAlertId = UUID.randomUUID().toString().toUpperCase(Locale.US);

            switch (msg.what) {
                case CANCEL:
                    userAction = PanicAlertLocationOnly.UserAction.suppress;
                    break;

                case CONFIRM:
                    userAction = PanicAlertLocationOnly.UserAction.confirm;
                    break;
            }
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("{startTs="); b.append(startTs);
            b.append(", phoneAlertId="); b.append(StringUtils.getShortenedString(phoneAlertId));
            b.append(", counter="); b.append(counter);
            b.append(", tagStatus="); b.append(tagStatus);
            b.append(", userAction="); b.append(userAction);
            b.append('}');
            return b.toString();
        }
    }

    /**
     * Posts one alert to the server. A null message or a disabled panic feature returns quietly. A
     * successful response shows the notification and vibrates, and a failure is only logged, with
     * no retry in this method.
     */
    private void enqueue(final PanicAlertLocationOnly msg) {
        if (msg == null) {
            CLog.w(TAG, "enqueue: null alert");
            return;
        }
        if (!PanicConfiguration.isPanicEnabled()) {
            return;
        }
        CLog.v(TAG, "enqueue " + msg);
        PassThruRequester.get(mEnv.getContext()).post("/mobile/v3/panic_button_alert", msg,
                new TypeToken<PanicAlertLocationOnly>() {}.getType(),
                new TypeToken<AppServerResponse>() {}.getType(),
                new Observer<AppServerResponse>() {
                    @Override
                    public void onComplete() {}

                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(AppServerResponse ignore) {
                        CLog.i(TAG, "Uploaded panic alert msg " + msg.counter);
                        showNotification();
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.w(TAG, "Failed to post msg " + msg.counter + ": " + e);
                    }
                }
        );
    }

    /**
     * Screen on and screen off are handled the same way, because every power press toggles the
     * screen once.
     */
    private final BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                CLog.v(TAG, "screen on received");
                screenChange();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                CLog.v(TAG, "screen off received");
                screenChange();
            }
        }
    };

    /**
     * Converts each location broadcast into the SDK Location type and hands it to the handler
     * thread. The deque is only ever touched in handleMessage.
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.talvario.action.ACTION_LOCATION_RECEIVED")) {
                Location androidLoc = intent.getParcelableExtra("location");
                if (androidLoc != null) {
                    com.talvario.sdk.tuple.Location loc = new com.talvario.sdk.tuple.Location(androidLoc);
                    Message msg = Message.obtain();
                    msg.what = LOCATION_RECEIVED;
                    msg.obj = loc;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Publishes a status only when it differs, by equals, from the current one. A repeated NONE at
     * the end of PING or CANCEL is therefore not pushed twice. screenChange's PENDING bypasses
     * this check.
     */
    private synchronized void onNext(PanicAlertStatus o) {
        if (!o.equals(mSubject.getValue())) {
            CLog.i(TAG, "onNext " + o);
            mSubject.onNext(o);
        } else {
            CLog.v(TAG, "onNext: ignoring dup " + mSubject.getValue());
        }
    }

    /**
     * Applies fixed detection settings (5 events within 8000 ms, at least 40 ms apart, with a 10 s
     * warning delay before sending) and records whether the panic feature is enabled.
     * onTagConnection relies on that result to decide whether to listen.
     */
    private void readConfiguration() {
        boolean panicButtonEnabled = PanicConfiguration.isPanicEnabled();

        // configure as default
        long panicProximityMs = 8 * 1000;
        int panicScreenEvents = 5;
        long panicButtonMinDelayBeforeSending = 40;
        mAlertBeforeSending = true;
        mDelayBeforeSending = 10 * 1000;

        mScreenEventCountForAlarm = panicScreenEvents;
        mScreenEventMillisForAlarm = panicProximityMs;
        mMinElapsedScreenEvents = panicButtonMinDelayBeforeSending;
        CLog.v(TAG, "config: eventCount=" + mScreenEventCountForAlarm + " millis=" + mScreenEventMillisForAlarm);

        if (mIsButtonEnabled == null || mIsButtonEnabled != panicButtonEnabled) {
            CLog.i(TAG, "active:" + mIsButtonEnabled + "->" + panicButtonEnabled);
            mIsButtonEnabled = panicButtonEnabled;
        }
    }

    /**
     * Uses the fixed notification id 345, so a later alert replaces the earlier notification
     * instead of adding another. Vibration only happens when the notification manager is
     * available.
     */
    private void showNotification() {
        Notification notification = getNotification();

        NotificationManager notificationManager = (NotificationManager) DwApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(345, notification);
            vibrate();
        }
    }

    /**
     * Each call pushes the scheduled STOP_PROXIMITY_SENSOR back a full 10 s. The flag stops the
     * listener from being registered twice. Sensor callbacks are delivered on mHandler's thread.
     */
    private void startProximityListener() {
        CLog.v(TAG, "startProximityListener active=" + mIsProximityListenerActive);
        mHandler.removeMessages(STOP_PROXIMITY_SENSOR);
        mHandler.sendEmptyMessageDelayed(STOP_PROXIMITY_SENSOR, INTER_PING_DELAY_MS);
        if (mIsProximityListenerActive) {
            return;
        }
        SensorManager sensorManager = (SensorManager) mEnv.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, mHandler);
        mIsProximityListenerActive = true;
        CLog.i(TAG, "ProximityListener: started");
    }

    /**
     * Does nothing if the listener is not registered.
     */
    private void stopProximityListener() {
        CLog.v(TAG, "stopProximityListener active=" + mIsProximityListenerActive);
        if (!mIsProximityListenerActive) {
            return;
        }
        Context context = mEnv.getContext();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        mIsProximityListenerActive = false;
        CLog.i(TAG, "ProximityListener: stopped");
    }

    /**
     * The waveform alternates off and on: 500 ms wait, 500 ms buzz, 500 ms pause, 500 ms buzz. -1
     * means the pattern is not repeated.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) DwApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate in 500 millisecond steps
        long[] pattern = {500, 500, 500, 500};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            //deprecated in API 26
            v.vibrate(pattern, -1);
        }
    }

    /**
     * Runs on the handler thread. It also discards a pending delayed START, so the alert is never
     * sent.
     */
    public void cancel() {
        mHandler.sendEmptyMessage(CANCEL);
    }

    /**
     * Sends the alert at once with userAction confirm, skipping whatever is left of the warning
     * delay.
     */
    public synchronized void confirm() {
        mHandler.sendEmptyMessage(CONFIRM);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Owns the alert state machine. mPanic, state and mLocations are changed only from
     * handleMessage on this handler's thread. isBusy and the synchronized blocks lock on this
     * handler object.
     */
    public class PowerButtonHandler extends Handler {
        public boolean isReceiverRegistered = false;
        private PanicAlertState mPanic;
        private RecordingState state = RecordingState.IDLE;
        private final Deque<com.talvario.sdk.tuple.Location> mLocations = new ArrayDeque<>();

        public PowerButtonHandler(Looper looper) {
            super(looper);
        }

        /**
         * True from START_DELAYED (or START) until PING or CANCEL clears mPanic. Screen events are
         * ignored for that whole span.
         */
        private synchronized boolean isBusy() {
            return mPanic != null;
        }

        /**
         * Registers the screen receiver with this handler as its scheduler, so screenChange runs
         * on the handler thread. The flag prevents registering twice when repeated tag connections
         * send LISTEN again.
         */
        private void startReceiver() {
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

            IntentFilter logFilter = new IntentFilter();
            logFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");

            if (!isReceiverRegistered) {
                mEnv.getContext().registerReceiver(mScreenStateReceiver, screenFilter, null, this);
                mEnv.getLocalBroadcastManager().registerReceiver(mLocationReceiver, logFilter);
                isReceiverRegistered = true;
            }
        }

        /**
         * Does nothing unless startReceiver registered the receivers, so QUIT before LISTEN is
         * harmless.
         */
        private void stopReceiver() {
            if (isReceiverRegistered) {
                mEnv.getContext().unregisterReceiver(mScreenStateReceiver);
                mEnv.getLocalBroadcastManager().unregisterReceiver(mLocationReceiver);
                isReceiverRegistered = false;
            }
        }

        // called on the message handler thread
        private void create(Message msg) {
            // Keeps an existing state, which lets CONFIRM during the delay reuse the alert id
            // created by START_DELAYED.
            if (mPanic == null) {
                mPanic = new PanicAlertState(msg);
                CLog.i(TAG, "starting new " + mPanic);
            } else {
                CLog.v(TAG, mPanic + " already exists");
            }
        }

        // format this pings alert message to be sent to the server
        public PanicAlertLocationOnly getNextMessage(boolean isTagConnected) {
            if (mPanic == null) {
                return null;
            }

            PanicAlertLocationOnly msg = new PanicAlertLocationOnly(mPanic.startTs,
                    mPanic.phoneAlertId,
                    mPanic.tagStatus,
                    TagConnectionStatusObserver.get().getStatus(),
                    mLocations,
                    mPanic.counter,
                    mPanic.userAction,
                    isTagConnected);
            mLocations.clear();
            mPanic.counter++;
            return msg;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only read by STOP_RECORDING and the PING logging, which can still see null.
            String phoneAlertId = null;

            switch (msg.what) {
                // Enables detection: register the receivers and start from an empty screen
                // history.
                case LISTEN:                       // setup screen listener
                    CLog.v(TAG, "listen");
                    startReceiver();
                    clear();
                    break;

                case QUIT:                          // shutdown this handler
                    CLog.v(TAG, "quit");
                    stopReceiver();
                    clear();
                    break;

                // Appends the fix and trims from the front, so at most 15 of the newest locations
                // wait for the next message.
                case LOCATION_RECEIVED:
                    CLog.v(TAG, "handleMessage: LOCATION_RECEIVED size=" + mLocations.size());
                    mLocations.addLast((com.talvario.sdk.tuple.Location) msg.obj);
                    while (mLocations.size() > MAX_LOCATIONS_TO_RETAIN) {
                        mLocations.removeFirst();
                    }
                    break;

                // The warning window: the alert state exists and isBusy is true, but nothing is
                // sent until START arrives arg1 ms later. All pending messages are cleared first,
                // including the proximity stop and any buffered location messages not yet handled.
                case START_DELAYED:
                    CLog.v(TAG, "handleMessage: START_DELAYED");
                    if (isBusy()) {
                        CLog.w(TAG, "Ignoring START_DELAYED because handling existing panic");
                        break;
                    }
                    create(msg);
                    removeCallbacksAndMessages(null);
                    stopProximityListener();
                    Message msg2 = Message.obtain();
                    msg2.what = START;
                    mHandler.sendMessageDelayed(msg2, msg.arg1);
                    break;

                // handle immediate send message
                case CANCEL:
                    CLog.v(TAG, "handleMessage: CANCEL");
                    removeCallbacksAndMessages(null);
                    if (mPanic != null) {
                        mPanic.userAction = PanicAlertLocationOnly.UserAction.suppress;
                    } else {
                        create(msg);
                    }
                    CLog.i(TAG, "panic_cancel_requested " + mPanic);
                    mPanic = null;
                    onNext(new PanicAlertStatus(PanicAlertStatus.State.NONE));
                    break;

                // Falls into START with the pending START and START_DELAYED removed, so the alert
                // is sent only once.
                case CONFIRM:
                    CLog.v(TAG, "handleMessage: CONFIRM");
                    if (mPanic != null) {
                        mPanic.userAction = PanicAlertLocationOnly.UserAction.confirm;
                    }
                    removeMessages(START);
                    removeMessages(START_DELAYED);
                    // fall through

                case START:
                    CLog.v(TAG, "handleMessage: START");
                    // With no state from START_DELAYED, the constructor picks userAction from
                    // msg.what (confirm for CONFIRM).
                    create(msg);
                    synchronized (this) {
                        if (state != RecordingState.IDLE) {
                            CLog.w(TAG, "Cannot start new alert until idle");
                            // This break leaves the whole switch, so no PING is sent for this
                            // message.
                            break;
                        }
                        state = RecordingState.RECORDING;

                        onNext(new PanicAlertStatus(PanicAlertStatus.State.ACTIVE, mPanic.phoneAlertId, false, 0));
                    }
                    // fall through to first PING

                case PING:
                    if (!PanicConfiguration.isPanicEnabled()) {
                        synchronized (this) {
                            state = RecordingState.IDLE;
                            mPanic = null;
                        }
                        return;
                    }
                    CLog.v(TAG, "handleMessage: PING");
                    removeMessages(PING);
                    synchronized (this) {
                        if (mPanic == null) {
                            CLog.w(TAG, "PING: cannot create messages when panic state does not exist");
                            phoneAlertId = null;
                        } else {
                            // Sends exactly one message per alert, built and posted while holding
                            // the handler lock.
                            PanicAlertLocationOnly m = getNextMessage(true);
                            enqueue(m);
                            phoneAlertId = StringUtils.getShortenedString(mPanic.phoneAlertId);
                        }
                        state = RecordingState.IDLE;
                    }

                    CLog.v(TAG, "Finished " + phoneAlertId);

                    if (mPanic != null) {
                        // notify subscribers that the alert is finished
                        onNext((new PanicAlertStatus(PanicAlertStatus.State.COMPLETE, mPanic.phoneAlertId, false, 0)));
                    }

                    // Ends the alert: clearing mPanic makes isBusy false again, and dropping every
                    // queued message stops any stale START or PING from firing later.
                    mPanic = null;
                    removeCallbacksAndMessages(null);

                    // request that the UI goes back to normal state
                    onNext(new PanicAlertStatus(PanicAlertStatus.State.NONE));
                    break;

                case STOP_RECORDING:
                    CLog.v(TAG, "handleMessage: STOP_RECORDING");
                    // Enters SENDING and then runs PING at once, which posts the message and
                    // returns state to IDLE.
                    removeMessages(STOP_RECORDING);
                    synchronized (this) {
                        state = RecordingState.SENDING;
                    }
                    onNext((new PanicAlertStatus(PanicAlertStatus.State.SENDING, mPanic != null ? mPanic.phoneAlertId : phoneAlertId, false, 0)));
                    // trigger the first PING
                    removeMessages(PING);
                    sendEmptyMessage(PING);
                    break;

                // Sent 10 s after the last call to startProximityListener.
                case STOP_PROXIMITY_SENSOR:
                    stopProximityListener();
                    break;
            }
        }
    }

    /**
     * Immediate alert: startDelayed(0) sends START directly, with no PENDING phase.
     */
    public void start() {
        startDelayed(0);
    }

    /**
     * Subscribers first get the current status from the BehaviorSubject, then every later change,
     * all delivered on the main thread.
     */
    public void subscribe(Observer<PanicAlertStatus> observer) {
        mSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public PanicAlertStatus getStatus() {
        return mSubject.getValue();
    }

    /** Handle a screen on/off event and start the alert when the press pattern matches */
    public void screenChange() {
        // Three gates, in order: the button must be enabled, no alert may be running, and location
        // permission must be granted. Only then is the event counted.
        CLog.v(TAG, "screenChange buttonActive=" + mIsButtonEnabled + " isBusy=" + mHandler.isBusy());
        if (!mIsButtonEnabled) {
            return;
        }
        if (mHandler.isBusy()) {
            return;
        }
        if (!PermissionUtils.hasMinimalGpsPermission(mEnv.getContext())) {
            CLog.v(TAG, "ignoring screen change because no location permission");
            return;
        }

        if (addScreenChange(Clock.now())) {
            // PENDING has no alert id yet; START_DELAYED creates it.
            mSubject.onNext(new PanicAlertStatus(PanicAlertStatus.State.PENDING, "", false, 0));
            startDelayed(getPanicButtonDelayBeforeSending());
        }
    }

    /**
     * 10000 ms with the current configuration, or 0, which makes startDelayed send START directly.
     */
    private long getPanicButtonDelayBeforeSending() {
        return (mAlertBeforeSending ? mDelayBeforeSending : 0);
    }

    /** Start the next ping session after the given delay */
    public void startDelayed(long delayMillis) {
        // The delay travels in the int arg1, so values that do not fit in an int and negative
        // values are rejected. For example, 10000 sends START_DELAYED with arg1 10000.
        if (delayMillis >= Integer.MAX_VALUE || delayMillis < 0) {
            throw new CmtRuntimeException("startDelayed: invalid delay " + delayMillis);
        }
        Message msg = Message.obtain();
        msg.what = (delayMillis > 0) ? START_DELAYED : START;
        msg.arg1 = (int)delayMillis;
        CLog.i(TAG, "start, delay=" + delayMillis);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // An event with no values is treated as -1 and is therefore never considered close.
        float value = (event.values.length>0) ? event.values[0] : -1;
        CLog.v(TAG, "onSensorChanged value=" + value);
        mLastProximity = value;
        // A covered sensor, for example inside a pocket, erases the screen history, so the presses
        // counted so far can no longer add up to an alert.
        if (value >= 0 && value < CLOSE_PROXIMITY) {
            CLog.i(TAG, "onSensorChanged: too proximate");
            clearScreenLog();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Reloads the configuration on each connection. Receivers are only registered when the panic
     * feature is enabled.
     */
    public void onTagConnection() {
        CLog.i(TAG, "onTagConnection");
        readConfiguration();
        if(mIsButtonEnabled) {
            mHandler.sendEmptyMessage(LISTEN);
        }
    }

    public void onTagDisconnection() {
        mHandler.sendEmptyMessage(QUIT);
    }

    /**
     * The env argument is only used on the first call. Later calls return the existing instance
     * unchanged.
     */
    public static synchronized PowerButtonPanicAlertTrigger get(CoreEnv env) {
        if (sTrigger == null) {
            sTrigger = new PowerButtonPanicAlertTrigger(env, TagStatusManager.get(env));
        }
        return sTrigger;
    }

    // standard panic alert generation method
    private Notification getNotification() {
        // Builds a high-importance notification that is dismissed when tapped and opens DwApp when
        // touched.
        NotificationCompat.Builder b = getNotificationBuilder(DwApplication.getApplication(), "com.talvario.ixviria.app.CHANNEL_ID_FOREGROUND", NotificationManager.IMPORTANCE_HIGH);

        Intent intentForButton = new Intent(DwApplication.getApplication(), DwApp.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(DwApplication.getApplication(), 0, intentForButton,
                PendingIntent.FLAG_UPDATE_CURRENT);

        b
                .setOngoing(false)
                .setAutoCancel(true)
                .setSmallIcon((DwApplication.getApplication().getResources().getBoolean(R.bool.useMipmapIconInNotifications)) ? R.mipmap.ic_launcher :
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4))
                .setContentText(DwApplication.getApplication().getLocalizedContext().getString(R.string.panic_alert_message))
                .setContentTitle(DwApplication.getApplication().getLocalizedContext().getString(R.string.app_name))
                .setContentIntent(pendingIntent);

        Notification notification = b.build();
        return notification;
    }

    /**
     * On Android O and later, a notification needs a channel, so the channel is made sure to exist
     * before the builder is tied to it. Earlier versions use the builder without a channel.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
        NotificationCompat.Builder ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            ret = new NotificationCompat.Builder(context, channelId);
        } else {
            ret = new NotificationCompat.Builder(context);
        }
        return ret;
    }

    @TargetApi(26)
    private static void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = "Description";
        final int importance2 = importance;
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance2);
                nChannel.setDescription(description);

                nm.createNotificationChannel(nChannel);
            }
        }
    }
}
