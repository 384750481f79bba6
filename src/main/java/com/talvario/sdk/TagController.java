/*
 * Manages the link to one Bluetooth LE tag and turns tag connections and disconnections into trip
 * start and stop events. Scanned advertisements, Bluetooth on/off changes, GPS fixes and most
 * connection-manager callbacks become Messages that TagMessageHandler handles one at a time on a
 * dedicated HandlerThread, so trip state and the end-trip timer are only touched there. The
 * connection-manager reference and the attempt counter are guarded by the controller object
 * itself, which is also the monitor of its synchronized instance methods, so command methods can
 * reach the connection from other threads. The static get methods lazily create one shared
 * instance; the other static helpers query or disconnect it, or build the scan UUIDs and
 * manufacturer data used to filter scans.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import io.reactivex.CompletableEmitter;
import io.reactivex.Observer;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@TargetApi(18)
public class TagController extends TagServiceBase implements TagHandler {
    private static final String TAG = "TagController";

    /** Intent sent when a tag comes into range, rate limited so not every advertisement
     * from every tag wakes up the service */
    public static final String INTENT_TAG_SENSED = "com.talvario.action.TAG_SENSED";
    /**
     * Key for the sensed tag's MAC in INTENT_TAG_SENSED intents; it is the same string
     * buildConnectedIntent uses for the MAC in connected-state intents.
     */
    public static final String INTENT_TAG_SENSED_EXTRA_MAC = "extra.TAG_CONNECTED_MAC";

    /**
     * Pairs a rejected MAC with the SystemClock.uptimeMillis() time it was rejected, so
     * validateTag can tell whether the same tag reappears within 60000 ms of that rejection.
     */
    public class RejectedTag {
        public RejectedTag(String mac, long timestamp) {
            this.mac = mac;
            this.timestamp = timestamp;
        }
        public final String mac;
        public final long timestamp;
    }

    /**
     * Only the latest rejection per reason is kept, so a different MAC replaces the stored one;
     * both fields are cleared by disconnectActiveTag through clearTags.
     */
    private RejectedTag unconnectableTag = null;
    private RejectedTag wrongCompanyTag = null;

    /**
     * Supplies the context, configuration and local broadcast manager used throughout the
     * controller and its handler.
     */
    public final CoreEnv env;
    /**
     * Built in the constructor on its own HandlerThread; every MSG_* code is dispatched here, and
     * public methods queue work to it instead of touching trip state directly.
     */
    public final TagMessageHandler handler;
    /**
     * Created on the first startTagConnection and reused for later connects. Most code reads it
     * under lock, and command methods copy it to a local under lock before calling it outside the
     * lock.
     */
    private TagConnectionManager connection;
    private final TagStatusManager statusManager;
    private final TagConnectionStatusObserver connectionStatusObserver;
    private final ServiceLauncher tripTracker;
    private final TagDb tagDb;
    private final ImpactManager tagStore;
    private final DriveDb driveDb;
    private final BtScanBootstraper scanBootstraper;
    private final StillnessDetector stillnessDetector;
    private final PassThruRequester passThruRequester;

    /**
     * Alias for this, so synchronized(lock) blocks share one monitor with setActive and
     * requestDisconnect; Java monitors are reentrant, so validateTag may call startTagConnection
     * while already holding it.
     */
    private final TagController lock = this;

    /**
     * Panic and notify payloads are pushed straight from the connection callbacks and bypass the
     * handler; a PublishSubject keeps no history, so a subscriber only sees items emitted after it
     * subscribes.
     */
    private final PublishSubject<TagPanicNotification> panicSubject = PublishSubject.create();
    private final PublishSubject<byte[]> notifySubject = PublishSubject.create();

    /** shared instance */
    private static TagController instance = null;

    /**
     * Last value passed to setActive; repeated calls with the same value return early without
     * touching the queued start-scanning check.
     */
    private boolean scanning = false;

    // number of failed connection attempts since the last successful connection
    private int connectAttempts = 0;

    /**
     * Handed to each new TagConnectionManager. Connection events are wrapped in Messages so they
     * run on the handler thread in arrival order; panic and notify data go directly to the
     * subjects, and failed attempts only bump connectAttempts.
     */
    private final TagCallbacks tagCallbacks = new TagCallbacks () {

        @Override
        public void onImpact(TagImpactData impact) {
            // The payload rides in msg.obj and is cast back to TagImpactData in handleMessage.
            Message msg = Message.obtain();
            msg.what = TagMessageHandler.MSG_IMPACT;
            msg.obj = impact;
            handler.sendMessage(msg);
        }

        @Override
        public void onTagDisconnected(String mac) {
            Message msg = Message.obtain();
            msg.what = TagMessageHandler.MSG_TAG_DISCONNECTED;
            msg.obj = mac;
            handler.sendMessage(msg);
        }

        @Override
        public void onTagError(String error) {
            Message msg = Message.obtain();
            msg.what = TagMessageHandler.MSG_TAG_ERROR;
            msg.obj = error;
            handler.sendMessage(msg);
        }

        @Override
        public void onPanic(TagPanicNotification n) {
            panicSubject.onNext(n);
        }

        @Override
        public void onStatusRequested() {
            // No payload is needed, so an empty message with only the code is sent.
            handler.sendEmptyMessage(TagMessageHandler.MSG_TAG_STATUS_REQUEST);
        }

        @Override
        public void onTagConnected(String mac, TagStatus status) {
            Message msg = Message.obtain();
            msg.what = TagMessageHandler.MSG_TAG_CONNECTED;
            // Only the TagStatus travels in obj because onTagConnected reads the MAC back from the
            // status.
            msg.obj = status;
            handler.sendMessage(msg);
        }

        @Override
        public void onTagLost(String mac) {
            Message msg = Message.obtain();
            msg.what = TagMessageHandler.MSG_TAG_LOST;
            msg.obj = mac;
            handler.sendMessage(msg);
        }

        @Override
        public void onConnectAttemptFailed() {
            synchronized (lock) {
                // This callback is not routed through the handler, so the counter is changed under
                // lock; onTagConnected resets it to zero.
                connectAttempts++;
            }
        }

        @Override
        public void onNotify(byte[] data) {
            notifySubject.onNext(data);
        }

    };

    /**
     * Bookkeeping for a pending trip end, owned by the handler thread: requestEndTrip sets ending
     * and hardStopTime, onLocation fills lastLocationTime and maxSpeed while ending, checkEndTrip
     * reads them, and reset returns everything to idle.
     */
    public class EndTripState {
        public EndTripState() {
            reset();
        }

        public void reset() {
            hardStopTime = 0;
            ending = false;
            lastLocationTime = 0;
            // -1 lies below any real speed, so the first fix replaces it through Math.max; if no
            // fix arrives, lastLocationTime stays 0 and checkEndTrip ends the trip before
            // comparing speeds.
            maxSpeed = -1f;
        }

        /**
         * Clock.now() value after which checkEndTrip ends the trip without any speed test; 0 when
         * no end is pending.
         */
        public long hardStopTime;
        public boolean ending; // flag to indicate we are currently trying to end the trip
        public long lastLocationTime; // most recent location received before ending a trip
        public float maxSpeed; // maximum speed while trip was ending
    }

    /**
     * Runs on the controller's HandlerThread and owns the current TagTrip, the end-trip state and
     * the location-receiver flag; since it handles one Message at a time those fields need no
     * locking, while the connection field still needs lock.
     */
    public class TagMessageHandler extends Handler {

        /**
         * Message codes for handleMessage; any other value is logged as unexpected and ignored.
         */
        private static final int MSG_START_SCANNING = 1000;
        private static final int MSG_TAG_SENSED = 1001;
        private static final int MSG_BT_ON = 1002;
        private static final int MSG_BT_OFF = 1003;
        private static final int MSG_GPS_LOCATION = 1004;
        private static final int MSG_IMPACT = 1005;
        private static final int MSG_TAG_ERROR = 1006;
        private static final int MSG_TAG_CONNECTED = 1007;
        private static final int MSG_TAG_LOST = 1008;
        private static final int MSG_TAG_DISCONNECTED = 1009;
        private static final int MSG_DISCONNECT = 1010;
        private static final int MSG_END_TRIP_RUN = 1011;
        private static final int MSG_TAG_STATUS_REQUEST = 1012;

        /**
         * Delay between repeated MSG_START_SCANNING checks for a GATT connection already held by
         * the phone that could be resumed.
         */
        private static final long WIFI_AP_RESUME_TIME = 60000L;

        /**
         * Trip tied to the connected tag, or null when none runs; onTagConnected sets it and
         * endTrip clears it.
         */
        private TagTrip tagTrip;
        /**
         * Clock.now() of the last sensed notification, used to space sensed intents at least 5000
         * ms apart.
         */
        private long lastSensedTime = 0L;

        /**
         * Set after the first registration so later connections do not register another location
         * receiver.
         */
        private boolean receiverRegistered = false;

        public final EndTripState endTripState = new EndTripState();

        public TagMessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles a finished connection: cancels any pending trip end, resets the attempt counter,
         * continues or starts a TagTrip, records and broadcasts the connection, tells the trip
         * tracker, and makes sure GPS fixes reach the handler.
         */
        public void onTagConnected(TagStatus status) {
            // A reconnect during the end-trip wait must not later end the trip it continues, so
            // the queued MSG_END_TRIP_RUN and end state are cleared first.
            cancelEndTrip();

            boolean startingNewTagTrip = false;

            synchronized (lock) {
                connectAttempts = 0;
            }

            // Trips are only started or continued when the tag is the active drive detector;
            // otherwise the connection is still recorded, broadcast and passed to the tracker
            // below.
            final boolean shouldStartTripsOnTagConnection =
                    env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
            if (shouldStartTripsOnTagConnection) {
                // When TagTrip.matches accepts the status's trip count and MAC, the running trip
                // continues and only its connection count is refreshed.
                if (tagTrip != null && tagTrip.matches(status.getTripCount(), status.getTagMacAddress())) {
                    tagTrip.tagConnectionCount = status.getCountConnections();
                    CLog.i(TAG, "onTagConnected: Reconnected to tag, continuing existing trip " + tagTrip);
                } else {
                    // A non-matching trip replaces the old one: endTrip(true) stops it and blocks
                    // this thread for 3000 ms before the new TagTrip is made.
                    if (tagTrip != null) {
                        endTrip(true);
                    }
                    tagTrip = new TagTrip(status.getTagMacAddress(), status.getTripCount(), status.getCountConnections());
                    CLog.i(TAG, "onTagConnected: created tag trip " + tagTrip);
                    startingNewTagTrip = true;
                }
            } else {
                CLog.i(TAG, "Not starting trip because shouldStartTripsOnTagConnection = false");
            }

            // Recorded whether or not a trip was started.
            driveDb.recordTagConnection(status.getTagMacAddress(), status.getTripCount(), status.getCountConnections());

            connectionStatusObserver.onTagConnected();

            broadcastConnection(true, status.getTagMacAddress());

            // A new trip reaches the tracker as a tag-start change with the TagStatus as JSON;
            // otherwise the tracker only gets the same connected intent sent to local receivers.
            if (startingNewTagTrip) {

                StartStopTuple startStopTuple = StartStopTuple.getTagStart();

                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);
                intent.putExtra("com.talvario.extra.TAG_STATUS", GsonHelper.getGson().toJson(status));

                tripTracker.launch(intent);

            } else {
                // just let CmtService know that the tag is connected
                tripTracker.launch(buildConnectedIntent(true, status.getTagMacAddress()));
            }

            // The receiver passes on only GPS-provider fixes that carry speed, since the end-trip
            // check compares speeds, and it re-enters through MSG_GPS_LOCATION so onLocation runs
            // on the handler thread.
            if (!receiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
                env.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        android.location.Location loc = intent.getParcelableExtra("location");
                        if (loc == null) {
                            return;
                        }
                        if (!loc.getProvider().equals("gps")) {
                            return;
                        }
                        if (!loc.hasSpeed()) {
                            return;
                        }
                        Location location = new Location(loc);
                        Message msg = Message.obtain();
                        msg.what = MSG_GPS_LOCATION;
                        msg.obj = location;
                        handler.sendMessage(msg);
                    }
                }, intentFilter);
                receiverRegistered = true;
            }
            // The scan bootstrapper is pinged after every connection, as it is after every
            // disconnection in onTagDisconnected.
            scanBootstraper.ping();
        }

        /**
         * Sent through the local broadcast manager, so only receivers in this process get it.
         */
        private void broadcastConnection(boolean connected, String mac) {
            env.getLocalBroadcastManager().sendBroadcast(buildConnectedIntent(connected, mac));
        }

        /**
         * Shared by broadcastConnection and the tracker launch in onTagConnected, so both carry
         * the same action and extras.
         */
        private Intent buildConnectedIntent(boolean connected, String mac) {
            // tell the UI that we've connected to a new tag or disconnected
            Intent intent = new Intent("com.talvario.action.TAG_CONNECTED");
            intent.putExtra("extra.TAG_CONNECTED_STATE", connected);
            intent.putExtra("extra.TAG_CONNECTED_MAC", mac);
            return intent;
        }

        /**
         * A disconnect does not end the trip at once; it starts the delayed end-trip check, which
         * a quick reconnect cancels in onTagConnected. It also marks the phone not still with the
         * TAG_DISCONNECT trigger.
         */
        public void onTagDisconnected(String mac) {
            if (tagTrip != null) {
                requestEndTrip();
            }
            connectionStatusObserver.onTagDisconnected();
            broadcastConnection(false, mac);
            stillnessDetector.setNotStill(StillnessDetector.Trigger.TAG_DISCONNECT);
            scanBootstraper.ping();
        }

        /**
         * Each GPS fix goes to the connection manager and to the running TagTrip; while an end is
         * pending it also refreshes the time and peak speed that checkEndTrip tests.
         */
        public void onLocation(Location loc) {
            synchronized (lock) {
                if (connection != null) {
                    connection.postLocation(loc);
                }
            }

            if (tagTrip != null) {
                tagTrip.addLocation(loc);
            }

            if (endTripState.ending) {
                endTripState.lastLocationTime = Clock.now();
                // Example: fixes of 4, 11 and 7 m/s during the wait leave maxSpeed at 11, so with
                // the default 9 m/s threshold the trip is kept for another round.
                endTripState.maxSpeed = Math.max(loc.sp, endTripState.maxSpeed);
            }
        }

        /**
         * Impacts arriving with no tag trip are dropped; otherwise the impact is stored with
         * tagTrip.clone() as its trip.
         */
        public void onImpact(TagImpactData impact) {
            if (tagTrip == null) {
                CLog.w(TAG, "Received impact message without tag trip in progress, dropping");
                return;
            }

            tagStore.onTagImpact(tagTrip.clone(), impact);
        }

        public void onTagError(String msg) {
            connectionStatusObserver.onTagError(msg);
        }

        public void onTagLost(String mac) {
            connectionStatusObserver.onTagLost();
        }

        /** request this trip be ended  -- it will actually only end in some time window later and
         * when other criteria are met */
        public void requestEndTrip() {
            // Repeated disconnects during the wait keep the first hard stop instead of pushing it
            // later.
            if (endTripState.ending) {
                CLog.w(TAG, "EndTrip: already in process of ending");
                return;
            }
            endTripState.ending = true;

            // Example: with the default 600000 ms preference, a request at now = 1,000,000 sets
            // hardStopTime = 1,600,000, and the first check runs 120000 ms later.
            long now = Clock.now();
            endTripState.hardStopTime = now + Sp.getPreferenceAsLong(Sp.get(), 600000L,
                    "tag_trip_wait_end_max_delay", "600000");

            CLog.i(TAG, "EndTrip start ts=" + now + " hardStop=" + endTripState.hardStopTime);

            // if we can't get a good location in this timeframe, then just abort and end the trip
            handler.removeMessages(MSG_END_TRIP_RUN);
            // The removeMessages call above keeps exactly one check queued.
            handler.sendEmptyMessageDelayed(MSG_END_TRIP_RUN, 120000L);
        }

        /**
         * Ends the trip on the first failing rule, in this order: hard stop reached, no TagTrip,
         * no fix since the wait began, last fix older than 30000 ms, peak speed below the
         * threshold; only a recent fast fix reschedules the check 60000 ms later.
         */
        public void checkEndTrip() {
            CLog.i(TAG, "EndTrip run");

            long now = Clock.now();
            if (now >= endTripState.hardStopTime) {
                // we're out of time. just end the trip.
                CLog.i(TAG, "EndTrip: past hard stop");
                endTrip(false);
                return;
            }

            if (tagTrip == null) {
                CLog.w(TAG, "EndTrip: TagTrip was null");
                endTrip(false);
                return;
            }

            if (endTripState.lastLocationTime <= 0) {
                // we never got a location, just end the trip.
                CLog.i(TAG, "EndTrip: no location");
                endTrip(false);
                return;
            }
            // Example: a fix 20000 ms old passes this test, while one 31000 ms old ends the trip
            // here.
            final long RECENT_LOCATION_MS = 30000L;
            if (now - endTripState.lastLocationTime > RECENT_LOCATION_MS) {
                // the last location is too old, just end the trip.
                CLog.i(TAG, "EndTrip: no recent location");
                endTrip(false);
                return;
            }

            float defaultMinSpeedMps = 9f; // 9 m/s ~ 20 mph
            // Read again on each check, so a changed preference applies from the next run; the
            // fallback is 9 m/s.
            float minSpeedMps = Sp.getPreferenceAsFloat(Sp.get(), defaultMinSpeedMps,
                    "tag_trip_wait_end_min_speed", "9");
            // maxSpeed is the peak since the wait began, because onLocation only raises it; one
            // fast fix keeps the trip alive as long as new fixes keep arriving within 30000 ms,
            // until the hard stop.
            if (endTripState.maxSpeed < minSpeedMps) {

                // we're too slow - just end.
                CLog.i(TAG, "EndTrip: too slow " + endTripState.maxSpeed);
                endTrip(false);

            } else {
                // we're still moving. come back again later.
                CLog.i(TAG, "EndTrip delayEnd");
                handler.removeMessages(MSG_END_TRIP_RUN);
                handler.sendEmptyMessageDelayed(MSG_END_TRIP_RUN, 60000L);
            }
        }

        /** cancel a planned end trip */
        public void cancelEndTrip() {
            // Resets the state and drops any queued check whether or not an end was pending; the
            // log line only appears when one was.
            if (endTripState.ending) {
                CLog.i(TAG, "EndTrip cancel");
            }
            endTripState.reset();
            handler.removeMessages(MSG_END_TRIP_RUN);
        }

        /**
         * Broadcasts a tag-stop change locally rather than through tripTracker, clears tagTrip,
         * and then resets the end state. With waitForGatt the handler thread sleeps 3000 ms first,
         * which delays every queued message.
         */
        public void endTrip(boolean waitForGatt) {
            if (tagTrip != null) {
                CLog.i(TAG, "endTrip " + tagTrip);

                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", StartStopTuple.getTagStop());
                env.getLocalBroadcastManager().sendBroadcast(intent);
                tagTrip = null;

            } else {
                CLog.w(TAG, "TagTrip was null");
            }

            if (waitForGatt) { // wait 3 seconds before continuing
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    CLog.e(TAG, "endTrip", e);
                }
            }

            endTripState.reset();
        }

        /**
         * Resume phone connection, if appropriate.
         *
         * @return As a convenience, return mac if resumed connection.
         */
        public String resumePhoneConnection() {
            // Only tries while disconnected; CONNECTING or CONNECTED returns null, so a running
            // attempt is not replaced.
            if (currentState() != TagConnectionState.DISCONNECTED) {
                return null;
            }
            String resumedMac = null;

            BluetoothManager bluetoothManager = TagUtils.getManager(env.getContext());
            if (bluetoothManager == null) {
                return null;
            }

            List<BluetoothDevice> connectedBtDevices;
            try {
                // Android can throw SecurityException here when Bluetooth permission is missing;
                // that case is treated as nothing to resume.
                connectedBtDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            } catch (SecurityException e) {
                CLog.e(TAG, "resumePhoneConnection", e);
                return null;
            }

            for (BluetoothDevice blDev : connectedBtDevices) {
                int btConnectionState = bluetoothManager.getConnectionState(blDev, BluetoothProfile.GATT);
                // Lower-cased with Locale.US so the result does not depend on the device locale
                // before the status-manager lookups.
                String mac = blDev.getAddress().toLowerCase(Locale.US);
                boolean resume = statusManager.canResumeConnection(mac);
                boolean isKnownTag = statusManager.getTagSummary(mac) != null;
                String msg = "[mac=" + mac +
                        " state=" + TagController.stateName(btConnectionState) +
                        " isKnownTag=" + isKnownTag +
                        " typeOK=" + (blDev.getType() == BluetoothDevice.DEVICE_TYPE_LE) +
                        "]";
                if (isKnownTag) {
                    CLog.di(TAG, "ResumePhoneConnection", msg);
                }
                // only resume known tags that the phone already has connected
                if (isKnownTag && resume && btConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    // The company id is only read for the log line.
                    int companyId = tagDb.getTagCompanyId(mac);
                    CLog.i(TAG, "ResumePhoneConnection: connecting " + mac + " companyId=" + companyId);
                    startTagConnection(mac);
                    // The first eligible device wins and the loop stops, since only one connection
                    // is managed.
                    resumedMac = mac;
                    break;
                }
            }
            return resumedMac;
        }

        /**
         * DISCOVERING and INITIALIZING are reported as CONNECTING, other manager states pass
         * through unchanged, and no manager at all counts as DISCONNECTED.
         */
        public TagConnectionState currentState() {
            synchronized (lock) {
                if (connection != null) {
                    TagConnectionState state = connection.getConnectionState();
                    if (state == TagConnectionState.DISCOVERING || state == TagConnectionState.INITIALIZING) {
                        return TagConnectionState.CONNECTING;
                    } else {
                        return state;
                    }
                }
            }
            return TagConnectionState.DISCONNECTED;
        }

        /**
         * Called on the handler thread by resumePhoneConnection and validateTag; when the manager
         * is in any state other than DISCONNECTED it returns without a scan pause.
         */
        public void startTagConnection(String mac) {
            synchronized (lock) {
                // The manager is created once and reused. connect runs only when idle, and the
                // scan pause is requested only when a connect was actually started.
                if (connection == null || connection.getConnectionState() == TagConnectionState.DISCONNECTED) {
                    CLog.i(TAG, "startTagConnection starting connection to " + mac);
                    if (connection == null) {
                        connection = new TagConnectionManager(env, tagCallbacks,
                                statusManager, tagDb, new TagSynchronousAccess(), passThruRequester);
                    }
                    connection.connect(mac);
                } else {
                    CLog.w(TAG, "startTagConnection: existing connection " + connection.getConnectionState());
                    return;
                }
            }
            // Runs outside the lock and only after connect was called; the early return above
            // skips it.
            scanBootstraper.requestScanPause();
        }

        /**
         * Must return null if we don't recognize a valid tag.
         *
         * @param tag possible tag
         * @return the tag's mac if it is connected, being connected or delayed, else null
         */
        private String validateTag(BeaconTag tag) {
            // Checks run in order and each rejection returns null; a live or pending connection
            // returns the MAC before the scan, recording and filter checks, so sightings still
            // count as sensed while connected.
            if (!TagUtils.canBtScan(env.getContext())) {
                CLog.di(TAG, "validateTag", "BT is off");
                return null;
            }

            synchronized (lock) {
                if (connection != null && connection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    // already connected or connecting
                    CLog.di(TAG, "validateTag", connection.getConnectionState() + "");
                    return tag.mac;
                }
            }

            // When the bootstrapper says tag scanning should be off, a scan pause is requested and
            // the advertisement is ignored.
            if (!scanBootstraper.isTagScaning()) {
                CLog.di(TAG, "validateTag", "Should not be scanning");
                scanBootstraper.requestScanPause();
                return null;
            }

            List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(env.getContext());
            if (!nonStartReasons.isEmpty()) {
                CLog.di(TAG, "validateTag", "Cannot record: " + StringUtils.getString(nonStartReasons));
                return null;
            }

            // Skip advertisements that cannot be connected to
            final boolean connectable = (tag.scanRecord[2] & 0x03) != 0x00;
            // The scan record must hold at least three bytes. When the low two bits of its third
            // byte are both zero, null is returned; a first sighting, or one more than 60000 ms
            // after the stored rejection, stores a new RejectedTag, while repeats inside that
            // window leave the timestamp alone.
            if (!connectable) {
                if (unconnectableTag != null && unconnectableTag.mac.equals(tag.mac) &&
                        SystemClock.uptimeMillis() - unconnectableTag.timestamp <= 60000L) {
                    CLog.di(TAG, "validateTag", "not connectable " + tag.mac);
                    return null;
                } else {
                    CLog.di(TAG, "validateTag", "not connectable " + tag.mac);
                    unconnectableTag = new RejectedTag(tag.mac, SystemClock.uptimeMillis());
                }
                return null;
            }

            // Blacklisted tags are dropped before the whitelist and company checks.
            if (tagDb.isTagBlacklisted(tag.mac)) {
                CLog.di(TAG, "validateTag", "tag in blacklist " + tag.mac);
                return null;
            }

            // Is this tag on the whitelist?
            if (statusManager.isWhiteListEnabled() && !statusManager.isInWhiteList(tag.mac)) {
                CLog.di(TAG, "validateTag", "not in whitelist " + tag.mac);
                return null;
            }

            // 0 stands for no company id; with an override UUID nothing is parsed and it stays 0,
            // so such tags pass only if the status manager reports them connectable.
            short tagCompanyId = 0;
            // Overridden tag uuids don't include a company id
            byte[] overrideTagUuid = env.getConfiguration().getOverrideTagUuid();
            if (overrideTagUuid == null) {
                tagCompanyId = TagUtils.getCompanyId(tag.scanRecord);
            }

            // Example: a company id that parses to 0, from a tag that isConnectable rejects,
            // returns null; any nonzero id skips the isConnectable test entirely.
            if (tagCompanyId == 0 && !statusManager.isConnectable(tag.mac)) {

                // log a tag with the wrong company id at info level at most once a minute
                if (wrongCompanyTag != null && wrongCompanyTag.mac.equals(tag.mac)
                        && SystemClock.uptimeMillis() - wrongCompanyTag.timestamp <= 60000L) {
                    CLog.di(TAG, "validateTag", "not right company " + tag.mac);
                } else {
                    // A new MAC, or the same one more than 60000 ms later, is logged at info level
                    // and becomes the stored rejection; repeats in between only log at debug
                    // level.
                    CLog.i(TAG, "validateTag", "not right company " + tag.mac);
                    wrongCompanyTag = new RejectedTag(tag.mac, SystemClock.uptimeMillis());
                }
                return null;
            }

            // A tag already recording the current drive is connected whatever
            // shouldDelayConnection answers.
            boolean recording = isRecordingTag(tag.mac);

            // The sign picks the path: negative ignores the tag, positive returns its MAC without
            // connecting, zero falls through to connect.
            int delay = statusManager.shouldDelayConnection(tag.mac, tag.seenTime);

            if (recording) {
                CLog.di(TAG, "validateTag", "actively recording trip with " + tag.mac + " that we have just spotted");
            } else if (delay < 0) {
                CLog.di(TAG, "validateTag", "ignoring " + tag.mac + " because we will not connect to it");
                return null;
            } else if (delay > 0) {
                // delay this connection
                CLog.di(TAG, "validateTag", "delaying connection to " + tag.mac);
                // Returning the MAC still lets handleMessage send the rate-limited sensed intent,
                // even though no connect starts yet.
                return tag.mac;
            } else {
                CLog.di(TAG, "validateTag", "not delaying connection to " + tag.mac + " shouldDelayConnection=" + delay);
            }

            // Re-checked under lock before the call; startTagConnection takes the same monitor
            // again, which reentrancy allows.
            synchronized (lock) {
                if (connection == null || connection.getConnectionState() == TagConnectionState.DISCONNECTED) {
                    // connect only if there is no active connection
                    startTagConnection(tag.mac);
                }
            }
            return tag.mac;
        }

        /**
         * Uses equals, so the MAC must match the stored summary's text exactly; no recording
         * summary or a null MAC gives false.
         */
        public boolean isRecordingTag(String tagMacAddress) {
            TripSummary recordingDriveSummary = driveDb.getRecordingDriveSummary();
            if (recordingDriveSummary != null) {
                String recordingMac = recordingDriveSummary.tagMacAddress;
                if (recordingMac != null && recordingMac.equals(tagMacAddress)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Dispatches every queued message on the handler thread, then sends the rate-limited
         * sensed notification when the start-scanning or tag-sensed case produced a MAC.
         */
        @Override
        public void handleMessage(Message message) {
            // Only the start-scanning and tag-sensed cases set this; a non-null value triggers the
            // sensed notification after the switch.
            String sensedMac = null;
            switch (message.what) {
                // The check reschedules itself every minute until setActive(false) removes the
                // pending message.
                case MSG_START_SCANNING:
                    // Removing first keeps a single check queued even if setActive also queued
                    // one.
                    handler.removeMessages(MSG_START_SCANNING);

                    sensedMac = resumePhoneConnection();

                    // check again in a minute
                    handler.sendEmptyMessageDelayed(MSG_START_SCANNING,  WIFI_AP_RESUME_TIME);
                    break;

                case MSG_TAG_SENSED:
                    sensedMac = validateTag((BeaconTag)message.obj);
                    break;

                case MSG_TAG_STATUS_REQUEST:
                    connectionStatusObserver.onStatusRequested();
                    break;

                case MSG_BT_ON:
                    // Bluetooth coming on needs no action in this handler.
                    break;

                case MSG_BT_OFF:
                    // Switching Bluetooth off with a live or pending connection queues
                    // MSG_DISCONNECT through requestDisconnect, handled after this message
                    // finishes.
                    TagConnectionState state = currentState();
                    if (state != TagConnectionState.DISCONNECTED) {
                        CLog.w(TAG, "Bluetooth switched off while " + state);
                        requestDisconnect();
                    }
                    break;

                case MSG_IMPACT:
                    onImpact((TagImpactData)message.obj);
                    break;

                case MSG_TAG_ERROR:
                    onTagError((String)message.obj);
                    break;

                case MSG_TAG_CONNECTED:
                    onTagConnected((TagStatus)message.obj);
                    break;

                case MSG_TAG_DISCONNECTED:
                    onTagDisconnected((String)message.obj);
                    break;

                case MSG_TAG_LOST:
                    onTagLost((String)message.obj);
                    break;

                case MSG_GPS_LOCATION:
                    onLocation((Location)message.obj);
                    break;

                case MSG_DISCONNECT:
                    // With no manager yet there is nothing to disconnect.
                    synchronized (lock) {
                        if (connection != null) {
                            connection.requestDisconnect();
                        }
                    }
                    break;

                case MSG_END_TRIP_RUN:
                    checkEndTrip();
                    break;
                default:
                    CLog.w(TAG, "handleMessage: unexpected message " + message.what);
                    break;
            }

            if (sensedMac != null) {
                CLog.di(TAG, "TagSensed",
                        (CmtService.isRunning() ? "Service already running " : "Starting Service ") + sensedMac);

                // Limit these to once every 5 seconds
                long now = Clock.now();
                // Example: sightings at 10000 and 13000 ms give one intent, and one at 15001 ms
                // gives another; since lastSensedTime starts at 0, the first sighting passes
                // whenever Clock.now() exceeds 5000.
                if (now - lastSensedTime > 5000l) {
                    lastSensedTime = now;
                    // The observer and the trip tracker are told together, so both share this rate
                    // limit.
                    connectionStatusObserver.onTagSensed(sensedMac);
                    Intent i = new Intent(INTENT_TAG_SENSED);
                    i.putExtra(INTENT_TAG_SENSED_EXTRA_MAC, sensedMac);
                    tripTracker.launch(i);
                }
            }

        }

    }

    /**
     * Starts a dedicated HandlerThread and builds the handler on its looper; getLooper blocks
     * until the thread has created it, so handler is ready before the constructor returns.
     */
    public TagController(CoreEnv env, TagStatusManager statusManager,
                         TagConnectionStatusObserver connectionStatusObserver,
                         ServiceLauncher tripTracker, TagDb tagDb,
                         ImpactManager tagStore, DriveDb driveDb,
                         BtScanBootstraper btScanBootstraper,
                         StillnessDetector stillnessDetector,
                         PassThruRequester passThruRequester) {
        this.env = env;
        HandlerThread thread = new HandlerThread("TagController");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new TagMessageHandler(looper);
        this.statusManager = statusManager;
        this.connectionStatusObserver = connectionStatusObserver;
        this.tripTracker = tripTracker;
        this.tagDb = tagDb;
        this.tagStore = tagStore;
        this.driveDb = driveDb;
        this.scanBootstraper = btScanBootstraper;
        this.stillnessDetector = stillnessDetector;
        this.passThruRequester = passThruRequester;
    }

    // scanning is off by default
    public synchronized void setActive(boolean turnOnScanning) {
        // Turning off removes the queued start-scanning check; turning on removes it as well and
        // queues one to run at once, after which handleMessage re-queues it every
        // WIFI_AP_RESUME_TIME.
        if (this.scanning == turnOnScanning) {
            return;
        }
        this.scanning = turnOnScanning;

        // cancel any pending start scanning delayed messages
        handler.removeMessages(TagMessageHandler.MSG_START_SCANNING);
        if (turnOnScanning) {
            // fire it off immediately
            handler.sendEmptyMessage(TagMessageHandler.MSG_START_SCANNING);
        }
    }

    /** Queues a disconnect of the current connection on the shared instance's handler. */
    public synchronized void requestDisconnect() {
        instance.handler.sendEmptyMessage(TagMessageHandler.MSG_DISCONNECT);
    }

    /**
     * Wraps the context in a DefaultCoreEnv only when no instance exists; later calls return the
     * same instance whatever context they pass. Both get methods lock the class, and the nested
     * call reenters that monitor.
     */
    public synchronized static TagController get(Context context) {
        if (instance == null) {
            instance = get(new DefaultCoreEnv(context));
        }
        return instance;
    }

    public TagConnectionState getConnectionState() {
        // Reads the manager's state under lock, so any thread may call it.
        return handler.currentState();
    }

    /**
     * Entry point for scanned advertisements; validation happens later on the handler thread, in
     * arrival order.
     */
    @Override
    public void handleTag(BeaconTag tag) {
        Message msg = Message.obtain();
        msg.what = TagMessageHandler.MSG_TAG_SENSED;
        msg.obj = tag;
        handler.sendMessage(msg);
    }

    public void setBluetoothEnabled(boolean stateOn) {
        // Only the change is queued; MSG_BT_OFF disconnects if a connection is live or pending,
        // and MSG_BT_ON does nothing.
        handler.sendEmptyMessage(stateOn ? TagMessageHandler.MSG_BT_ON : TagMessageHandler.MSG_BT_OFF);
    }

    /**
     * Turns a BluetoothProfile connection state into text for log lines; unmapped values give
     * Unknown.
     */
    public static String stateName(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns false only when no manager exists yet; true means the send was queued, not that it
     * reached the tag, and the Runnable checks the manager again under lock on the handler thread.
     */
    public boolean sendPanicCommand(final boolean enable,
                                    final String tripType,
                                    final TagConstants.TriggerSource triggerSource,
                                    final short companyId) {
        synchronized (lock) {
            if (connection == null) {
                return false;
            }
        }

        // run on the handler thread, which also starts connections
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (connection != null) {
                        connection.sendPanicCommand(enable, tripType, triggerSource, companyId);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Runs on the caller's thread: the reference is copied under lock so the manager call is made
     * without holding it, and no manager means TagException.
     */
    public void sendBleCommand(byte[] message) throws Exception {
        final TagConnectionManager c;
        synchronized (lock) {
            c = connection;
        }
        if (c == null) {
            throw new TagException("Not connected");
        }
        c.sendBleCommand(message);
    }

    /**
     * A missing manager is reported through callback.onError instead of being thrown; otherwise
     * the callback goes to requestImage.
     */
    public void getImage(TagConstants.Camera camera, final Observer<byte[]> callback) {
        final TagConnectionManager c;
        synchronized (lock) {
            c = connection;
        }
        if (c == null) {
            String reason = "Not connected";
            CLog.w(TAG, "tag_image_response camera=" + camera + " transport=bt " + reason);
            callback.onError(new TagException(reason));
        } else {
            c.requestImage(camera, callback);
        }

    }

    /**
     * Runs on the handler thread; any exception from the manager goes to the emitter's onError.
     * Deactivating also asks the manager to disconnect after 3000 ms.
     */
    public void sendActivateCommand(final boolean activate, final CompletableEmitter b_2) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.sendActivateCommand(activate, b_2);
                    if (!activate) {
                        // after deactivating, disconnect with a 3 second delay
                        connection.disconnectDelayed(3000L);
                    }
                } catch (Exception e) {
                    CLog.w(TAG, "sendActivateCommand failed: " + e.getLocalizedMessage());
                    b_2.onError(e);
                }
            }
        });
    }

    /**
     * Reports through the emitter: onError with whatever the plain overload throws, else
     * onComplete, and an exception thrown by onComplete itself is also passed to onError.
     */
    public void changeWiFiAccessPointState(final boolean enable,
                                           final CompletableEmitter b_2) {
        try {
            changeWiFiAccessPointState(enable);
        } catch (Exception e) {
            b_2.onError(e);
            return;
        }
        try {
            b_2.onComplete();
        } catch (Exception e) {
            b_2.onError(e);
        }
    }

    /**
     * Throws TagException when no manager exists; otherwise any exception from the manager
     * propagates to the caller.
     */
    public void changeWiFiAccessPointState(boolean enable) throws Exception {
        TagConnectionManager c;
        synchronized (lock) {
            c = connection;
        }
        if (c == null) {
            throw new TagException("Not connected");
        }

        c.setWifiAccessPointEnabled(enable);
    }

    /**
     * Observers are called on the Android main thread through AndroidSchedulers.mainThread(), not
     * on the thread that emitted.
     */
    public void subscribeToTagPanicNotifications(Observer<TagPanicNotification> o) {
        panicSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(o);
    }

    public void subscribeToTagNotifyStatus(Observer<byte[]> o) {
        notifySubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(o);
    }

    /** check connection status of tag */
    public static synchronized boolean isConnected() {
        // Returns false with no instance instead of creating one; a CONNECTING state counts as not
        // connected.
        if (instance == null) {
            return false;
        }
        return instance.getConnectionState() == TagConnectionState.CONNECTED;
    }

    /**
     * DISCOVERING and INITIALIZING also count here, since currentState reports them as CONNECTING.
     */
    public static synchronized boolean isConnecting() {
        if (instance == null) {
            return false;
        }
        return instance.getConnectionState() == TagConnectionState.CONNECTING;
    }

    /**
     * Request that a tag disconnects and clear the rejected tags and last seen times.
     * Does nothing if there is no instance.
     */
    public static synchronized void disconnectActiveTag() {
        // The disconnect is only queued, while the rejected tags and last-seen times are cleared
        // at once, so the next sighting of any tag is judged afresh.
        if (instance != null) {
            instance.handler.sendEmptyMessage(TagMessageHandler.MSG_DISCONNECT);
            instance.clearTags();
            instance.statusManager.clearLastSeenTimes();
        }
    }

    private void clearTags() {
        unconnectableTag = null;
        wrongCompanyTag = null;
    }

    /**
     * Each collaborator comes from its own shared getter; env is only used on the first call, and
     * later calls return the existing instance.
     */
    public static synchronized TagController get(CoreEnv env) {
        if (instance == null) {
            instance = new TagController(env,
                    TagStatusManager.get(env),
                    TagConnectionStatusObserver.get(),
                    ServiceManager.getInstance(env),
                    TagDb.get(env.getContext()),
                    ImpactManager.get(env),
                    DriveDb.get(env.getContext()),
                    BtScanBootstraper.get(env.getContext()),
                    StillnessDetector.get(env.getContext()),
                    PassThruRequester.get(env.getContext())
            );
        }
        return instance;
    }

    /**
     * One manufacturer-data entry per scan UUID, in the order buildScanUuids returns them.
     */
    public static List<byte[]> buildManufacturerData(Context context, String tag) {
        List<byte[]> uuids = buildScanUuids(context, tag);

        List<byte[]> manufactureDatas = new ArrayList<>();
        for (byte[] uuid : uuids) {
            manufactureDatas.add(TagUtils.getManufactureData(uuid));
        }
        return manufactureDatas;
    }

    /**
     * An override UUID replaces the whole list; otherwise the generic UUID comes first, then one
     * UUID per configured company id in list order, then one more when the TagUtils app check
     * passes. Example: ids [5, 5] give three entries before that extra, while the log shows the
     * set [5]; tag is only the log tag.
     */
    public static List<byte[]> buildScanUuids(Context context, String tag) {
        List<byte[]> uuids = new ArrayList<>();
        Configuration configuration = AppConfiguration.getConfiguration(context);
        byte[] overrideUuid = configuration.getOverrideTagUuid();
        if (overrideUuid != null) {
            uuids.add(overrideUuid);
        } else {
            // first add the IxviRia general purpose UUID
            uuids.add(TagConstants.IXVIRIA_GENERIC_UUID);

            // second add a list of company uuids
            List<Short> ids = configuration.getTagCompanyIds();
            if (ids != null) {
                for (Short id : ids) {
                    byte[] uuid = TagUtils.getCompanyUuid(id);
                    uuids.add(uuid);
                }
                CLog.di(tag, "startScanning", new HashSet<>(ids).toString());
            } else {
                CLog.di(tag, "startScanning", "no tag company ids");
            }

            if (TagUtils.isDiscoveryInsureApp(context)) {
                // add in the special DiscoveryInsure uuid
                uuids.add(TagConstants.DI_UUID);
            }
        }
        return uuids;
    }

}
