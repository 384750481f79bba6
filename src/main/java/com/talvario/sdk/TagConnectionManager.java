/*
 * Manages one Bluetooth LE link to a tag and the work done over it: connecting, finding the tag
 * service, authorizing, reading the tag status, registering the connection with a server, pulling
 * trip and impact logs, applying firmware updates and sending commands. Public calls and GATT
 * callbacks arrive on other threads and are mostly turned into Messages for a private
 * HandlerThread, so the connection sequence and most state changes run in order on that one
 * thread. The state moves from DISCONNECTED to CONNECTING, DISCOVERING, INITIALIZING and
 * CONNECTED, then to DISCONNECTING, and back to DISCONNECTED after a back-off delay; each stage
 * posts the message that starts the next. Fields such as connectionState, abortRequested and the
 * saved impact log offset are read and written under this object's lock. A separate reader thread
 * streams impact log data while an impact is being recorded.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagConnectionAttemptResult;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.TagEncryptionMode;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.ImpactUtil;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.CompletableEmitter;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class TagConnectionManager {

    private static final String TAG = "TagConnectionManager";

    /**
     * Used for two things: finding the auth characteristic in the tag service, and, in
     * applyInstructions, spotting key-installation instructions by plain string equality. Because
     * String.equals is case-sensitive, an instruction only matches if it carries the UUID in
     * exactly this lower-case form.
     */
    private static final String authCharacteristicUuid = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";
    /**
     * Wait before a CALLBACK_CONNECTED message is handled. It is scaled by scaleByFailures and
     * also forms part of the service-discovery watchdog timeout in onConnected2.
     */
    private static final int connectDelayMillis;

    /**
     * Wait before a CALLBACK_SERVICES_DISCOVERED message is handled, also scaled by
     * scaleByFailures.
     */
    private static final int serviceDiscoveryDelayMillis;



    static {
        // Evaluated once when the class loads: 100 ms when useBt5Apis is true, 1000 ms otherwise.
        // A later change in useBt5Apis's result does not affect this value.
        if (TagUtils.useBt5Apis()) {
            connectDelayMillis = 100;
        }
        else {
            connectDelayMillis = 1000;
        }
    }

    static {
        if (TagUtils.useBt5Apis()) {
            serviceDiscoveryDelayMillis = 100;
        }
        else {
            serviceDiscoveryDelayMillis = 1000;
        }
    }

    private final CoreEnv coreEnv;
    private final TagConnectionHandler handler;
    /**
     * Changed only through setConnectionState, under this object's lock. It is read from the
     * handler thread, the GATT callback thread, the impact reader thread and the image-fetch
     * thread.
     */
    private TagConnectionState connectionState = TagConnectionState.DISCONNECTED;
    private final TagSynchronousAccess tagSyncAccess;
    private final TagLogTransfer logXfer;
    private final TagOtaUpdater otaUpdater;

    /**
     * Where an impact reader stopped: offset, impact id and tag MAC. handleImpactAlert uses it
     * once to resume the same impact on the same tag after a reconnect, then clears it.
     */
    private LogOffsetInfo lastLogOffset;


    /**
     * At most one reader thread is kept here. handleImpactAlert replaces it only when it is null,
     * interrupted or no longer alive.
     */
    private ImpactTagLogReader logReader;

    /**
     * Target of nearly every command write. It is null before runStartSequence finds it and again
     * after closeConnection.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * The notification stream whose packets carry impact, panic, close-request and status data.
     * onCharacteristicChanged compares characteristics to it by reference.
     */
    private BluetoothGattCharacteristic accelCharacteristic = null;
    private BluetoothGattCharacteristic audioCharacteristic = null;
    /**
     * Lower-case MAC of the current or most recent tag. It is set only when a new GATT is created
     * and is kept through closeConnection, so startConnection2 can tell whether the next request
     * is for the same tag.
     */
    private String tagMacAddress;
    private BluetoothGatt gatt;

    /**
     * Set by abort(). Only the CONNECT handler clears it, so an abort also blocks late callbacks
     * until a new attempt starts.
     */
    private boolean abortRequested = false;
    private final TagGattCallback gattCallback = new TagGattCallback();

    private final TagStatusManager tagStatusManager;
    private final TagConnectionAttemptResult connectionAttemptResult;
    private final TagConnectionWatchdog watchdog;
    private final TagCallbacks eventListener;
    /**
     * Incremented at the start of every attempt. It is reset to 0 when a different tag is
     * requested or when a connection stayed CONNECTED for more than 5 s. It scales callback delays
     * and watchdog timeouts and sets the back-off in closeConnection.
     */
    private int consecutiveFailures = 0;
    /**
     * Nesting count for high-priority requests in changeConnectionPriority. It is reset to 0 at
     * each attempt and after any failed priority request.
     */
    private int connectionPriorityCount = 0;
    private final TagDb tagDb;
    private final PassThruRequester passThruRequester;


    /**
     * Starts from the platform API level. Each CONNECT message recomputes it against the
     * configured minimum SDK.
     */
    private boolean supportsConnectionPriority;
    public TagConnectionManager(CoreEnv coreEnv,
                                TagCallbacks eventListener,
                                TagStatusManager tagStatusManager, TagDb tagDb,
                                TagSynchronousAccess tagSyncAccess,
                                PassThruRequester passThruRequester)
    {

        // The HandlerThread started below is where every TagConnectionHandler message runs,
        // including the whole start sequence and log pulls. Blocking calls made there hold up all
        // other queued messages.
        this.coreEnv = coreEnv;
        this.tagStatusManager = tagStatusManager;
        this.supportsConnectionPriority = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        this.eventListener = eventListener;
        this.tagDb = tagDb;
        this.passThruRequester = passThruRequester;

        // The watchdog is given this manager. The GATT callbacks and handler steps refresh it with
        // a label for each stage.
        this.watchdog = new TagConnectionWatchdog(this);
        this.connectionAttemptResult = new TagConnectionAttemptResult();
        this.tagSyncAccess = tagSyncAccess;
        logXfer = new TagLogTransfer(tagSyncAccess);
        otaUpdater = new TagOtaUpdater(tagSyncAccess);
        // The log transfer and the OTA updater share the same tagSyncAccess, and tagSyncAccess is
        // handed the log transfer here. Both are later initialised against the live GATT in
        // runStartSequence.
        tagSyncAccess.setLogTransfer(logXfer);

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.handler = new TagConnectionHandler(handlerThread.getLooper());
    }

    private void flagSeriesBreak() {
        // Called from runStartSequence once authorization and the checks after it have passed,
        // just before the log-transfer and OTA setup.
        coreEnv.getFilterEngine().flagTagSeriesBreak();
    }

    /**
     * Carrier for a location posted through postLocation. It travels as msg.obj of a
     * LOCATION_CALLBACK message to the handler thread.
     */
    public static class LocationMessage {
        public final Location location;

        public LocationMessage(Location location) {
            Clock.uptimeMillis();
            this.location = location;
        }
    }

    /**
     * Outcome of one pullLog call. nextByteIndex is the offset just past the last chunk read, or 0
     * when chunkCount is 0, so callers check hasChunks before trusting it.
     */
    public class LogReadResult {
        public final long nextByteIndex;
        public final int chunkCount;

        public LogReadResult(long nextByteIndex, int chunkCount) {
            this.nextByteIndex = nextByteIndex;
            this.chunkCount = chunkCount;
        }

        public boolean hasChunks() {
            return chunkCount > 0;
        }

        @Override
        public String toString() {
            return "LogReadResult{" +
                    "nextByteIndex=" + nextByteIndex +
                    ", chunkCount=" + chunkCount +
                    '}';
        }
    }


    /**
     * Background thread that streams the impact portion of the tag log into the filter engine
     * while ImpactManager reports recording. handleImpactAlert targets it through setImpactState,
     * and it reads its offset back on every loop pass.
     */
    public class ImpactTagLogReader extends Thread
    {
        /**
         * -1 means no impact has been assigned yet. handleImpactAlert compares this with the
         * alert's impact count to decide whether an impact is new.
         */
        private int impactId = -1;
        /**
         * Shared with the handler thread, which may move it through setImpactState. Access is
         * guarded by this thread object's own monitor.
         */
        private long readOffset = 0;

        private ImpactTagLogReader() {
        }

        public synchronized void setReadOffset(long readOffset) {
            this.readOffset = readOffset;
        }

        public synchronized long getReadOffset() {
            return readOffset;
        }

        /**
         * Stores the current offset, impact id and tag MAC in the manager. A later alert for the
         * same tag and impact then resumes from this point instead of from lastTripStart.
         */
        public synchronized void saveOffsetInfo() {
            TagConnectionManager.this.setLastLogOffset(new LogOffsetInfo(
                    this.getReadOffset(),
                    this.getImpactId(),
                    getTagMacAddress()));

            CLog.i(TAG, "ImpactTagLogReader: saved LogOffsetInfo "+TagConnectionManager.this.getLastLogOffset());
        }

        /**
         * Each pass first checks recording and connection state, then reads one chunk of up to
         * 2048 bytes and advances. The loop ends on the first failed check (saving the offset), on
         * interruption, or on any exception; the exception paths do not save the offset.
         */
        @Override
        public void run() {
            TagConnectionState connectionState = TagConnectionState.CONNECTED;
            boolean isRecordingImpact = true;
            try {
                CLog.i(TAG, "ImpactTagLogReader: start");
                while (true) {
                    isRecordingImpact = ImpactManager.get(coreEnv).isRecording();
                    if (!isRecordingImpact) {
                        CLog.i(TAG, "ImpactTagLogReader: not recording - break");
                        this.saveOffsetInfo();
                        break;
                    }

                    connectionState = TagConnectionManager.this.getConnectionState();
                    if (connectionState != TagConnectionState.CONNECTED) {
                        CLog.i(TAG, "ImpactTagLogReader: not connected - break");
                        this.saveOffsetInfo();
                        break;
                    }

                    long logOffset = this.getReadOffset();
                    final long startOffset = logOffset;
                    CLog.i(TAG, "ImpactTagLogReader: impactId=" + getImpactId()
                                + " read offset=" + logOffset);
                    // Reads from log 1 at the current offset. It passes true as the last argument,
                    // unlike pullLog, which passes false for the same log.
                    LogChunk chunk = tagSyncAccess.readLogChunk((byte) 1,
                            logOffset,
                            2048, true
                            );
                    // Only chunks with data are forwarded to the "impact_tag_log_chunks:1" list;
                    // null or empty reads produce no entry.
                    if (chunk != null && chunk.getData().length > 0) {
                        String chunkJson = GsonHelper.getGson().toJson(chunk);
                        coreEnv.getFilterEngine().pushJSONListEntry("impact_tag_log_chunks:1", chunkJson);
                    }

                    int numBytesRead = (chunk == null ? 0 : chunk.getData().length);
                    // An empty read leaves the offset unchanged and waits 3 s, so the same offset
                    // is tried again. For example, a 0-byte read at 8192 sleeps and retries 8192,
                    // while a 2048-byte read moves to 10240.
                    if (numBytesRead == 0) {
                        Thread.sleep(3000);
                    } else {
                        logOffset += numBytesRead;
                    }

                    // Example: a read started at 8192 and returned 2048 bytes, but meanwhile
                    // setImpactState set 40512. readOffset no longer equals startOffset, so 40512
                    // is kept and the 10240 result is dropped.
                    synchronized (this) {
                        // Keep a target set by setImpactState while this chunk was being read.
                        if (this.readOffset == startOffset) {
                            this.readOffset = logOffset;
                        }
                    }
                    CLog.i(TAG, "ImpactTagLogReader: impactId=" +getImpactId()+
                            " bytes read=" + numBytesRead);
                }

            } catch (InterruptedException e) {
                CLog.e(TAG, "ImpactTagLogReader: thread interrupted");
            } catch (Exception ex) {
                CLog.e(TAG, "ImpactTagLogReader", ex);
            }

            CLog.i(TAG, "ImpactTagLogReader: done. isRecordingImpact="+ isRecordingImpact
                        +" connectionState="+ connectionState);
        }

        public synchronized int getImpactId() {
            return impactId;
        }

        /**
         * Sets the id and offset under one lock, so the reader never sees a new id paired with the
         * old offset.
         */
        public synchronized void setImpactState(int impactId, long readOffset) {
            this.impactId = impactId;
            this.readOffset = readOffset;
        }
    }


    /**
     * Receives Android GATT callbacks on a thread other than the handler thread. Connection and
     * discovery events are posted to the handler. Read, write and change results are passed to
     * tagSyncAccess directly rather than queued, because the handler thread may itself be inside a
     * tagSyncAccess call at the time (runStartSequence and pullLog run there).
     */
    public class TagGattCallback extends BluetoothGattCallback
    {
        private static final String TAG = "TagGattCallback";

        /**
         * Refreshed from preferences on each STATE_CONNECTED. It decides whether raw accel packets
         * are copied to the filter engine.
         */
        private boolean telematicsLoggingEnabled = true;

        private TagGattCallback() {
        }

        /**
         * The MAC is lower-cased with Locale.US so it compares equal to the stored tagMacAddress
         * in onConnected2. The status argument is not checked for the connected and disconnected
         * cases. CONNECTED is delayed by scaleByFailures(getConnectDelay()); for example, 1000 ms
         * with one failure gives 2000 ms. DISCONNECTED is posted at once.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            String tagMacAddress;
            if (gatt != null && gatt.getDevice() != null) {
                tagMacAddress = gatt.getDevice().getAddress().toLowerCase(Locale.US);
            } else {
                tagMacAddress = null;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(TAG, "Connected to GATT server.");
                telematicsLoggingEnabled = coreEnv.getSp().getBoolean(
                        "enable_tag_telematics_logging",
                        AppConfiguration.PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT);
                Message msg = Message.obtain();
                msg.what = TagConnectionHandler.CALLBACK_CONNECTED;
                msg.obj = tagMacAddress;
                handler.sendMessageDelayed(msg, scaleByFailures(getConnectDelay()));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Message msg = Message.obtain();
                msg.what = TagConnectionHandler.CALLBACK_DISCONNECTED;
                msg.obj = tagMacAddress;
                handler.sendMessage(msg);
            } else {
                CLog.i(TAG, "onConnectionStateChange: ignoring profile state "+newState +
                        " status= " + status + " currstate= " + getConnectionState());
            }
        }

        /**
         * A non-success status is only logged and posts nothing, so the DISCOVERING stage is then
         * left to time out or be torn down by other messages.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (isAborted()) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                String tagMacAddress = null;
                if (gatt != null) {
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) {
                        tagMacAddress = device.getAddress().toLowerCase(Locale.US);
                    }
                }
                Message msg = Message.obtain();
                msg.what = TagConnectionHandler.CALLBACK_SERVICES_DISCOVERED;
                msg.obj = tagMacAddress;
                handler.sendMessageDelayed(msg, scaleByFailures(getServiceDiscoveryDelay()));
            } else {
                CLog.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status)
        {
            if (isAborted()) {
                return;
            }

            // Every read result, success or not, goes to tagSyncAccess. Only a successful read
            // refreshes the watchdog.
            tagSyncAccess.readNotify(characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                watchdog.startDefaultTimeout("read");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (isAborted()) {
                return;
            }

            // Unlike reads, the watchdog is refreshed after every write callback, whatever its
            // status.
            tagSyncAccess.writeNotify(characteristic, status);
            watchdog.startDefaultTimeout("write");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (isAborted()) {
                return;
            }

            // Only a fully CONNECTED link refreshes the watchdog and calls onStatusRequested, so
            // notifications that arrive during setup skip both.
            if (getConnectionState() == TagConnectionState.CONNECTED) {
                watchdog.startDefaultTimeout("charChanged");
                eventListener.onStatusRequested();
            }

            // Every changed characteristic goes to both tagSyncAccess hooks before the accel and
            // audio checks below.
            tagSyncAccess.changeNotify(characteristic);
            tagSyncAccess.logChangeNotify(characteristic);
            if (characteristic == accelCharacteristic) {
                final byte[] data = characteristic.getValue();

                // push a copy of the raw tag packet to the filter engine
                if (telematicsLoggingEnabled) {
                    coreEnv.getFilterEngine().pushRawTagPacket(data, tagMacAddress);
                }

                // The first byte selects the packet kind: 0x02 impact, 0x05 tag asks to close,
                // 0x09 panic, 0x07 status. Other values go no further than the raw push above.
                if (data[0] == 0x02)
                {
                    final TagImpactData alert = ImpactUtil.parseImpact(data);
                    if (alert == null) {
                        // error, just ignore
                        return;
                    }
                    // Stamped here on the callback thread, before the message is queued.
                    // isOkToPullLog therefore starts blocking log pulls even if the handler is
                    // still busy.
                    handler.recordImpactTime();
                    Message msg = Message.obtain();
                    msg.what = TagConnectionHandler.CALLBACK_ALERT;
                    msg.obj = alert;
                    handler.sendMessage(msg);
                } else if (data[0] == 0x05) {
                    CLog.i(TAG, "Tag requested we close connection now");
                    // The close request goes through the handler like any DISCONNECT, so
                    // closeConnection runs on the handler thread.
                    Message.obtain(handler, TagConnectionHandler.DISCONNECT).sendToTarget();
                } else if (data[0] == (byte)0x09) {
                    CLog.i(TAG, "Tag sent PANIC ALERT");
                    try {
                        // the panic is treated as an impact
                        handler.recordImpactTime();

                        Message msg = Message.obtain();
                        msg.what = TagConnectionHandler.CALLBACK_PANIC;
                        msg.obj = new TagPanicNotification(data);
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        CLog.e(TAG, "Tag sent PANIC ALERT: failure", ex);
                    }
                } else if (data[0] == 0x07) {
                    CLog.i(TAG, "Tag sent STATUS");
                    eventListener.onNotify(data);
                }
            } else if (characteristic == audioCharacteristic) {
                coreEnv.getFilterEngine().pushJSONListEntry("tag_audio",
                        String.format("{ \"content_type\": \"%s\",\"source\": \"%s\",\"data\": [\"%s\"] }",
                                "audio/speex",
                                "stalk_mic",
                                Base64.encodeToString(characteristic.getValue(), Base64.DEFAULT)));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            CLog.i(TAG, "ONwrite");
            if (isAborted()) {
                return;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (isAborted()) {
                return;
            }

            CLog.i(TAG, "Got RSSI " + rssi + "," + status);
        }

    }

    /**
     * Runs every step of the connection lifecycle on the manager's HandlerThread. Each message id
     * below is one step or timer. Steps chain by posting the next id: CONNECT, the GATT callbacks,
     * the start sequence, registration, log pulls, the missing-log pass, the OTA check and setup
     * completion, followed by periodic scheduled pulls and keep-alives.
     */
    public class TagConnectionHandler extends Handler
    {
        private static final int CONNECT = 1000;
        private static final int DISCONNECT = 1001;
        private static final int CALLBACK_DISCONNECTED = 1002;
        private static final int CALLBACK_SERVICES_DISCOVERED = 1003;
        private static final int CALLBACK_ALERT = 1004;
        private static final int CALLBACK_PANIC = 1005;
        private static final int KEEP_ALIVE_PERIODIC = 1006;
        private static final int MARK_DISCONNECTED = 1007;
        private static final int CALLBACK_CONNECTED = 1008;
        private static final int REGISTER_TAG_CONN_RESPONSE = 1009;
        private static final int REGISTER_TAG_CONN_ERROR = 1010;
        private static final int REGISTER_TAG_CONN_COMPLETE = 1011;
        private static final int PULL_TAG_LOG = 1012;
        private static final int PULL_MISSING_LOG = 1013;
        private static final int CHECK_FOR_OTA = 1014;
        private static final int REGISTER_TAG_CONNECTION = 1015;
        private static final int CONNECTION_SETUP_COMPLETE = 1016;
        private static final int SCHEDULED_PULL_TAG_LOG = 1017;
        private static final int LOCATION_CALLBACK = 1018;
        private static final int SET_TIME = 1019;

        /**
         * Stays -1 until runStartSequence reads the tag status. Impact alerts are ignored while it
         * is negative.
         */
        private long lastTripStart = -1; // we get this from tag status and then know how
                        // to index into the tags flash

        private TagStatus tagStatus;
        /**
         * Non-null only when the encryption mode is not NEVER and the tag exposes the auth
         * characteristic. startConnection2 resets it on each attempt.
         */
        private TagAuthorizer authorizer = null;


        /**
         * Set when the start sequence found a firmware update ready, so CHECK_FOR_OTA does not try
         * a second update in the same connection.
         */
        private boolean otaPending = false;

        /**
         * Written from the GATT callback thread and read on the handler thread, hence the
         * synchronized accessors. 0 means no impact in this attempt.
         */
        private long lastImpactTime = 0; // uptimeMillis value of last impact

        /**
         * Overwritten from internal configuration on each CONNECT. A value of 0 or less turns off
         * the KEEP_ALIVE_PERIODIC chain.
         */
        private long keepAlivePeriod = 60000L;
        /**
         * Upper bound on the back-off closeConnection applies before marking the link
         * DISCONNECTED.
         */
        private long maxRetryDelay = 10000L;

        private long lastLocationPostTime = 0; // most recent uptimeMillis
        /**
         * Stays false until registerTagConnectionComplete reads the LPWAN device type, so
         * locations posted earlier are dropped.
         */
        private boolean shouldPostLocationToTag = false;

        public TagConnectionHandler(Looper looper) {
            super(looper);
        }

        /**
         * Checks, in order: trip start known, impact alerts enabled in preferences. Then it
         * notifies the listener, makes sure a reader thread exists, and sets the reader's impact
         * and offset before starting it.
         */
        private void handleImpactAlert(TagImpactData impact) {
            if (lastTripStart < 0) {
                CLog.w(TAG, "Tag sent IMPACT ALERT, but no start of last trip. impactCount=" + impact.count + ". Ignoring.");
                return;
            }
            if (!coreEnv.getSp().getBoolean("enable_impact_alert", AppConfiguration.PREF_ENABLE_IMPACT_ALERT_DEFAULT)) {
                CLog.di(TAG, "start", "Received impact alert but impact alerts disabled");
                return;
            }
            eventListener.onImpact(impact);

            boolean startReader = false;
            // A live reader is reused and only retargeted below. A finished one is replaced, since
            // a Java thread cannot be started twice.
            if (logReader == null || logReader.isInterrupted() || !logReader.isAlive()) {
                CLog.i(TAG, "Tag sent IMPACT ALERT: new instance of ImpactTagLogReader");
                logReader = new ImpactTagLogReader();
                startReader = true;
            }

            LogOffsetInfo offsetInfo = getLastLogOffset();
            // Resume case: the saved offset belongs to this tag and this impact count. The reader
            // continues from where the previous connection stopped, and the saved info is then
            // cleared so it is used only once.
            if (offsetInfo != null && offsetInfo.tagMacAddress.equals(getTagMacAddress())
                    && offsetInfo.impactId == impact.count) {
                CLog.i(TAG, "Tag sent IMPACT ALERT: continuing impact after disconnect. impactCount="
                        + impact.count + " " + offsetInfo);
                logReader.setImpactState(impact.count, offsetInfo.logOffset);
                setLastLogOffset(null);
            } else if (logReader.getImpactId() != impact.count) {
                long impactOffset = lastTripStart + impact.logOffset;
                CLog.i(TAG, "Tag sent IMPACT ALERT: starting new impact. impactOffset=" + impactOffset
                        + " startOfLastTrip=" + lastTripStart + " logOffset=" + impact.logOffset
                        + " impactCount=" + impact.count);
                logReader.setImpactState(impact.count, impactOffset);
            }

            // Started only after setImpactState, so the first loop pass already reads at the
            // target offset.
            if (startReader) {
                logReader.start();
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Snapshot taken once per message. Every case below that tests `state` sees the value
            // from before its own work.
            TagConnectionState state = getConnectionState();
            switch (msg.what) {
            case CONNECT:
                // Clears per-attempt flags first. This is the only place abortRequested goes back
                // to false, which lets isAborted pass again for the new attempt.
                abortRequested = false;
                otaPending = false;
                shouldPostLocationToTag = false;
                lastLocationPostTime = 0;

                keepAlivePeriod = coreEnv.getInternalConfiguration().getTagKeepAlivePeriod();
                maxRetryDelay = coreEnv.getInternalConfiguration().getTagConnectionRetryMaxDelay();

                supportsConnectionPriority = Build.VERSION.SDK_INT >=
                        coreEnv.getInternalConfiguration().getMinSdkForConnectionPriority();

                // If this fails, SET_TIME retries every 10 s. The retry chain survives until it
                // succeeds or closeConnection removes all pending messages.
                boolean result = setTagClock(tagStatus, coreEnv.getFilterEngine());
                if (result) {
                    CLog.i(TAG, "Successfully set tag clock from server");
                } else {
                    CLog.i(TAG, "FAILED: could not prepare command for setting tag time. " +
                            "Retrying in 10 seconds");

                    // Kick the background set clock operation
                    sendEmptyMessageDelayed(SET_TIME, 10000L);
                }

                // Drops any duplicate CONNECT still queued, so one attempt runs per connect()
                // call.
                removeMessages(CONNECT);
                if (state != TagConnectionState.CONNECTING) {
                    CLog.w(TAG, "CONNECT: not expecting state " + state);
                }
                // On failure closeConnection runs the normal teardown. The state is still
                // CONNECTING here, so its early-return guard does not skip it, and the back-off
                // delay applies.
                if (!startConnection2((String)msg.obj)) {
                    closeConnection();
                }
                break;
                
            case DISCONNECT:
                closeConnection();
                break;

            case CALLBACK_CONNECTED:
                // Each callback case first removes queued copies of its own id, so repeated GATT
                // events collapse into one handling.
                removeMessages(CALLBACK_CONNECTED);
                onConnected2((String)msg.obj);
                break;

            case CALLBACK_SERVICES_DISCOVERED:
                removeMessages(CALLBACK_SERVICES_DISCOVERED);
                onServicesDiscovered2((String)msg.obj);
                break;

            case CALLBACK_DISCONNECTED:
                removeMessages(CALLBACK_DISCONNECTED);
                onDisconnected((String)msg.obj);
                break;

            case CALLBACK_ALERT: {
                    final TagImpactData impact = (TagImpactData)msg.obj;
                    handleImpactAlert(impact);
                }
                break;

            case CALLBACK_PANIC: {
                    final TagPanicNotification panic = (TagPanicNotification)msg.obj;
                    handlePanic(panic);
                }
                break;

            case LOCATION_CALLBACK: {
                // A location is dropped unless the link is CONNECTED, not aborted, and
                // registration has enabled posting to the tag.
                if (state == TagConnectionState.CONNECTED && !isAborted()) {
                    final LocationMessage lm = (LocationMessage) msg.obj;
                    if (shouldPostLocationToTag) {
                        postLocation(lm.location);
                    }
                }

                break;
            }
            case CONNECTION_SETUP_COMPLETE: {
                // Releases the high priority held since startConnection2. The first scheduled pull
                // follows 60 s later.
                changeConnectionPriority(false);

                handler.sendEmptyMessageDelayed(
                        TagConnectionHandler.SCHEDULED_PULL_TAG_LOG,
                        60000L);

                watchdog.startDefaultTimeout("setup_end");

                break;
            }
            case PULL_TAG_LOG:
            // Both ids share the pulling logic. They differ only in what is queued once pulling
            // stops: the initial pass moves on to the missing-log pass, and the scheduled pass
            // reschedules itself 60 s later.
            case SCHEDULED_PULL_TAG_LOG: {
                if (state == TagConnectionState.CONNECTED && !isAborted()) {
                    try {
                        boolean pullMore = true;

                        // While an alert is active the same message id is retried every 10 s,
                        // without touching connection priority.
                        if (!isOkToPullLog()) {
                            CLog.i(TAG, "pullLog skipped due to on-going alert");
                            sendEmptyMessageDelayed(msg.what, 10000L);
                            return;
                        }

                        changeConnectionPriority(true);

                        // The huge length does not bound the read in practice. pullLog stops after
                        // 4 chunks of at most 1024 bytes, so each message reads at most 4096 bytes
                        // before re-posting.
                        LogReadResult logReadResult = pullLog(tagStatus.nextByteIndex, 1073741824);
                        if (logReadResult.hasChunks()) {
                            // Keep pulling while nextByteIndex moves
                            pullMore = (logReadResult.nextByteIndex > tagStatus.nextByteIndex);
                            tagStatus.nextByteIndex = logReadResult.nextByteIndex;
                        } else {
                            // If we got no chunks back, finish
                            pullMore = false;
                            CLog.w(TAG, "pullTripLogs start failed index=" + tagStatus.nextByteIndex);
                        }

                        watchdog.startDefaultTimeout("pullTripLogs");

                        if (pullMore) {
                            sendEmptyMessage(msg.what);
                        } else {

                            // Only the initial pass hands over to PULL_MISSING_LOG. The scheduled
                            // pass re-arms itself for 60 s later.
                            if (msg.what == TagConnectionHandler.PULL_TAG_LOG) {
                                sendEmptyMessage(TagConnectionHandler.PULL_MISSING_LOG);
                            }
                            else {
                                sendEmptyMessageDelayed(TagConnectionHandler.SCHEDULED_PULL_TAG_LOG, 60000L);
                            }
                        }

                        changeConnectionPriority(false);
                    } catch (InterruptedException | TagConnectionAbortedException ex) {
                        CLog.w(TAG, "pullTripLogs: failed " + ex);
                    }
                }
                break;
            }
            case PULL_MISSING_LOG: {
                if (state == TagConnectionState.CONNECTED && !isAborted()) {
                    try {
                        watchdog.startDefaultTimeout("pullMissingTripLogs");
                        // msg.obj holds the descriptor being worked through, or null to fetch the
                        // next missing chunk from tagStatusManager.
                        LogChunkDesc desc = (LogChunkDesc)msg.obj;

                        if (!isOkToPullLog()) {
                            CLog.i(TAG, "pullMissingLog skipped due to on-going alert");
                            Message sMsg = Message.obtain();
                            sMsg.what = TagConnectionHandler.PULL_MISSING_LOG;
                            sMsg.obj = desc;
                            // The same descriptor is re-posted, so progress within a segment
                            // survives the 10 s wait.
                            sendMessageDelayed(sMsg, 10000L);
                            return;
                        }

                        if (desc == null) {
                            // Request next chunk of missing logs
                            desc = tagStatusManager.getNextMissingChunk(tagStatus.getTagMacAddress());
                        }

                        if (desc == null) {
                            //  Finished pulling missing logs, go to next step
                            CLog.i(TAG, "pullMissingTripLogs: finished");
                            // A null descriptor after fetching means no missing segments remain,
                            // and control moves to the OTA check.
                            sendEmptyMessage(CHECK_FOR_OTA);
                        } else {
                            // Pull this segment of missing logs
                            long nextByteIndex = desc.currentOffset;
                            // Bytes left in the segment. For example, startOffset 5000, length
                            // 3000 and currentOffset 6024 give 3000 - 1024 = 1976.
                            int lengthToRead = desc.length - (int)(desc.currentOffset - desc.startOffset);
                            LogReadResult logReadResult = pullLog(nextByteIndex, lengthToRead);
                            if (logReadResult.hasChunks()) {
                                desc.currentOffset = logReadResult.nextByteIndex;
                                // If the segment is still short (for example 4096 of 3000? no:
                                // 2048 of 3000 read) the same descriptor is posted again. Once
                                // currentOffset - startOffset reaches length, the segment is saved
                                // and a null-descriptor message fetches the next one.
                                if ((desc.currentOffset - desc.startOffset) < desc.length) {
                                    // More to read, retry with current descriptor
                                    Message sMsg = Message.obtain();
                                    sMsg.what = TagConnectionHandler.PULL_MISSING_LOG;
                                    sMsg.obj = desc;
                                    sendMessage(sMsg);
                                } else {
                                    //  Done with current segment, move to next segment
                                    tagStatusManager.saveMissingChunk(tagStatus.tagMacAddress, desc);
                                    //  Try this pull command again so we call above if statement again with null descriptor
                                    sendEmptyMessage(PULL_MISSING_LOG);
                                }
                            }
                        }
                    } catch (InterruptedException | TagConnectionAbortedException ex) {
                        CLog.w(TAG, "pullMissingTripLogs: failed " + ex);
                    }
                }
                break;
            }

            case CHECK_FOR_OTA:
                // Runs at most one OTA attempt per connection. It then posts
                // CONNECTION_SETUP_COMPLETE whether or not an update was tried.
                if (state == TagConnectionState.CONNECTED && !isAborted()) {
                    if (!otaPending) {
                        watchdog.startDefaultTimeout("OTA");
                        applyFirmwareUpdate(tagStatus);
                    }
                    sendEmptyMessage(CONNECTION_SETUP_COMPLETE);
                }

                break;

            case REGISTER_TAG_CONNECTION:
                callRegisterTagConnection();
                break;

            case SET_TIME:
                // Removes queued duplicates so only one clock-retry chain exists.
                removeMessages(SET_TIME);

                boolean success = setTagClock(tagStatus, coreEnv.getFilterEngine());
                if(success) {

                    CLog.i(TAG, "Successfully set tag clock from server");
                }
                else {
                    CLog.i(TAG, "Unable to set tag clock from server; trying again in 10 seconds");
                    sendEmptyMessageDelayed(SET_TIME, 10000L);
                }
                break;

            case KEEP_ALIVE_PERIODIC:
                CLog.i(TAG, "msg: KEEP_ALIVE_PERIODIC state="+state);
                // The message re-arms itself below. Removing pending copies first keeps a single
                // periodic chain.
                removeMessages(KEEP_ALIVE_PERIODIC);

                // Any non-start reason turns the keep-alive tick into a disconnect. When the state
                // is not CONNECTED and there are no reasons, nothing is re-armed and the chain
                // ends.
                List<NonStartReasons> reasons = ServiceUtils.getNonStartReasons(coreEnv.getContext());
                if (!reasons.isEmpty()) {
                    CLog.i(TAG, "Aborting connection "+StringUtils.getString(reasons));
                    sendEmptyMessage(DISCONNECT);
                } else if (state == TagConnectionState.CONNECTED) {
                    sendKeepAlive();
                    if (keepAlivePeriod > 0) {
                        sendEmptyMessageDelayed(KEEP_ALIVE_PERIODIC, keepAlivePeriod);
                    }
                }
                break;

            case MARK_DISCONNECTED:
                markDisconnected();
                break;

            // Server replies and errors come back as messages, so tagStatus is only touched on the
            // handler thread.
            case REGISTER_TAG_CONN_RESPONSE: {
                RegisterTagConnection tuple = (RegisterTagConnection)msg.obj;
                onRegisterResponse(tuple);
                break;
            }
            case REGISTER_TAG_CONN_ERROR: {
                TagConnectionRequest request = (TagConnectionRequest)msg.obj;
                onRegisterError(request);
                break;
            }
            case REGISTER_TAG_CONN_COMPLETE: {
                registerTagConnectionComplete();
                break;
            }


            default:
                CLog.w(TAG, "Received unknown message "+msg.what);
                break;
            }
        }

        public synchronized void recordImpactTime() {
            lastImpactTime = Clock.uptimeMillis();
        }

        public synchronized long getLastImpactTime() {
            return lastImpactTime;
        }

        private boolean isOkToPullLog() {
            // Blocks pulls for two minutes after the last impact or panic. For example, an impact
            // at uptime 1,000,000 ms blocks pulls until 1,120,000 ms.
            if ((Clock.uptimeMillis() - getLastImpactTime()) <= TimeUnit.MINUTES.toMillis(2L)) {
                CLog.di(TAG, "isOkToPullLog", "Cannot pull tag log due to active alert from tag");
                return false;
            }
            CLog.di(TAG, "isOkToPullLog", "Can pull tag log");
            return true;
        }

        /**
         * Last step of teardown, posted with a back-off from closeConnection. connect() accepts a
         * new request only after this has set DISCONNECTED.
         */
        private void markDisconnected() {
            setConnectionState(TagConnectionState.DISCONNECTED);
            tagStatusManager.clearConnectedTag();
            eventListener.onTagDisconnected(tagMacAddress);
        }

        private void handlePanic(TagPanicNotification panic) {
            eventListener.onPanic(panic);
        }

        /**
         * Throttled to one write per 10 s of uptime. Encodes latitude and longitude as degrees
         * times 1e6, truncated to int; for example 37.1234567 becomes 37123456. Bearing and speed
         * are narrowed to one byte each.
         */
        private void postLocation(Location location) {
            // throttle location updates to 10 second intervals to avoid bombarding the tag.
            long now = Clock.uptimeMillis();
            if (now - lastLocationPostTime < 10000L) {
                return;
            }


            int lat = (int)(location.lat * 1e6);
            int lon = (int)(location.lon * 1e6);
            byte bearing = (byte) location.b;
            byte speed = (byte) location.sp;

            // 11-byte little-endian command: byte 22, lat (4), lon (4), bearing (1), speed (1).
            ByteBuffer buff = ByteBuffer.allocate(11);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            buff.put((byte) 22);
            buff.putInt(lat);
            buff.putInt(lon);
            buff.put(bearing);
            buff.put(speed);

            byte[] cmd = buff.array();
            tagSyncAccess.write(commandCharacteristic, cmd, TagSynchronousAccess.WriteMode.Authenticated);

            CLog.i(TAG, "setTagLocation: set to "+location);

            // Updated only after the write has been issued, so a throttled call leaves the timer
            // unchanged.
            lastLocationPostTime = now;
        }

        public synchronized void clearImpactTime() {
            lastImpactTime = 0;
        }

        /**
         * Turns an abort or a DISCONNECTING/DISCONNECTED state into an exception. Long sequences
         * use it to stop between steps.
         */
        private void checkAborted(String where)
                throws TagConnectionAbortedException {
            if (isAborted()) {
                throw new TagConnectionAbortedException("Tag Connection Thread aborting from " + where);
            }
        }

        /**
         * Reads up to logLength bytes from log 1 in chunks of at most 1024 bytes and at most 4
         * chunks. Each chunk gets up to 3 attempts; a non-null chunk with crcOk ends the attempts
         * early. Each chunk read is pushed as JSON to "tag_log_chunks:2". The loop stops on an
         * empty or missing chunk, when nothing remains, or at the chunk limit.
         */
        private LogReadResult pullLog(long nvFileOffset, int logLength)
                throws InterruptedException, TagConnectionAbortedException {

            CLog.i(TAG, "pullLog attempt offset="+nvFileOffset+" length="+logLength);

            final int timesAttempted = 3;

            int maxChunks = 4;
            int chunkCount = 0;
            long nextOffset = 0;
            int remaining = logLength;
            do
            {
                final int MAX_LOG_CHUNK_SIZE = 1024;

                LogChunk chunk = null;
                for (int retry = 0; retry < timesAttempted; retry++) {
                    checkAborted("pullLog");

                    // Example: logLength 3000 reads 1024, 1024 and then 952 bytes, after which
                    // remaining is 0 and the loop stops with 3 chunks.
                    int readSizeThisChunk = Math.min(remaining, MAX_LOG_CHUNK_SIZE);

                    chunk = tagSyncAccess.readLogChunk((byte) 1,
                            nvFileOffset, readSizeThisChunk, false);

                    if (chunk != null && chunk.crcOk) {
                        break;
                    }

                    checkAborted("pullLog");
                    // Sleeps 500 ms plus a random 0 to 1999 ms between attempts, but not after the
                    // last one.
                    if (retry < timesAttempted - 1) {
                        final int BASE_DELAY_BEFORE_RETRY_MS = 500;
                        final int RANDOM_DELAY_BEFORE_RETRY_MS = 2000;
                        Thread.sleep(BASE_DELAY_BEFORE_RETRY_MS + MathUtil.getRandom().nextInt(RANDOM_DELAY_BEFORE_RETRY_MS));
                    }
                }

                int readSizeFromChunk = 0;
                if (chunk != null) {
                    if (chunk.xferOffset < nvFileOffset) {
                        CLog.w(TAG, "Log Chunk returned offset predating request.. data from future? "+chunk.xferOffset+" < "+nvFileOffset);
                    }
                    readSizeFromChunk = chunk.getData().length;
                    // Offsets advance by the bytes actually returned, not by the size requested.
                    nvFileOffset += readSizeFromChunk;
                    remaining -= readSizeFromChunk;

                    String chunkJson = GsonHelper.getGson().toJson(chunk);
                    coreEnv.getFilterEngine().pushJSONListEntry(
                            "tag_log_chunks:2", chunkJson);
                    ++chunkCount;
                    // Stays 0 if no chunk was ever returned, which is why LogReadResult exposes
                    // hasChunks.
                    nextOffset = nvFileOffset;
                }

                if (readSizeFromChunk > 0 && remaining > 0 && chunkCount < maxChunks) {
                    // a good chunk was read and this not the last chunk - go fetch next chunk
                } else {
                    break;
                }

            } while (true);

            if (chunkCount > 0) {
                CLog.i(TAG, "pullLog success offset="+nvFileOffset+ " length="+remaining +" chunkCount="+chunkCount);
            } else {
                CLog.e(TAG, "Could not read any trip log at offset " + nvFileOffset);
            }

            return new LogReadResult(nextOffset, chunkCount);
        }

        /**
         * Reads log 2 from offset 0 with length 0, up to two attempts with the same random delay
         * as pullLog. A chunk counts only if it has at least 72 bytes and a good CRC. Returns null
         * when both attempts fail.
         */
        private LogChunk pullTagStatus() throws InterruptedException, TagConnectionAbortedException {
            int timesAttempted = 2;
            for (int retry = 0; retry < timesAttempted; retry++) {
                checkAborted("pullStatus");

                LogChunk chunk = tagSyncAccess.readLogChunk((byte) 2,
                        0, 0, false);

                if (chunk != null) {
                    if (chunk.getData().length >= 72 &&
                            chunk.crcOk) {
                        return chunk;
                    } else {
                        CLog.w(TAG, "pullTagStatus: short read, length="+chunk.getData().length);
                    }
                }

                checkAborted("pullStatus");

                if (retry < timesAttempted - 1) {
                    final int BASE_DELAY_BEFORE_RETRY_MS = 500;
                    final int RANDOM_DELAY_BEFORE_RETRY_MS = 2000;
                    Thread.sleep(BASE_DELAY_BEFORE_RETRY_MS + MathUtil.getRandom().nextInt(RANDOM_DELAY_BEFORE_RETRY_MS));
                }
            }

            return null;
        }


        /**
         * Returns true whenever an update was ready, even if the update threw. The outcome goes
         * only into the "ota_attempted" record with the desired version.
         */
        private boolean applyFirmwareUpdate(TagStatus tagStatus){
            String status;

            if (tagStatus.firmwareUpdateReady()) {
                try {
                    otaUpdater.update(tagStatus.getFirmwareImage(),
                            tagStatus.getCRC(), tagStatus.getCmac(), gatt);
                    status = otaUpdater.getResult();
                } catch (Exception ex) {
                    CLog.e(TAG, "OTAFU failed: " + ex.getMessage());
                    status = "Exception: " + ex.getMessage();
                }

                coreEnv.getFilterEngine().pushJSON("ota_attempted",
                        "{\"version\": " + GsonHelper.getGson().toJson(tagStatus.getDesiredFirmwareVersion()) + ", \"status\": \"" + status + "\"}");

                // Return true if there was an OTA to apply, otherwise return false
                return true;
            }
            return false;
        }

        private void closeConnection()
        {
            // Returns early if the link is already DISCONNECTING or DISCONNECTED, so a duplicate
            // DISCONNECT or a late disconnect callback does nothing.
            TagConnectionState prevState = getConnectionState();
            if ((prevState == TagConnectionState.DISCONNECTING) ||
                (prevState == TagConnectionState.DISCONNECTED)) {
                return;
            }

            CLog.i(TAG, "closeConnection: closing connection to tag " + tagMacAddress +
                    " was " + prevState);

            // Cancels every pending message: keep-alives, clock retries, delayed callbacks and
            // scheduled pulls. This is done before the state change. The MARK_DISCONNECTED posted
            // at the end is queued afterwards and survives.
            handler.removeCallbacksAndMessages(null);
            setConnectionState(TagConnectionState.DISCONNECTING);
            eventListener.onTagLost(tagMacAddress);

            // Clearing these makes late register callbacks and impact alerts see a disconnected
            // link and return early.
            lastTripStart = -1;
            tagStatus = null;

            commandCharacteristic = null;
            accelCharacteristic = null;
            audioCharacteristic = null;
            tagSyncAccess.close();

            watchdog.cancel();

            coreEnv.getFilterEngine().
                    pushJSONListEntry("tag_connection", GsonHelper.getGson().toJson(connectionAttemptResult));

            coreEnv.getFilterEngine().tagDisconnected();

            // If the connection was live for at least 5 seconds, that's a success
            final long MIN_DURATION_FOR_SUCCESS = 5000;
            // Success means the link was CONNECTED for more than 5 s. For example, a 4 s
            // connection counts as a failure and keeps consecutiveFailures, which raises later
            // delays.
            if (prevState == TagConnectionState.CONNECTED &&
                connectionAttemptResult.getConnectionDuration() > MIN_DURATION_FOR_SUCCESS) {
                consecutiveFailures = 0;
            } else {
                connectionAttemptResult.onFailure();
            }

            CLog.i(TAG, "Connection attempt report: consecutiveFailures="+
                        consecutiveFailures+" "+connectionAttemptResult);

          {
              HashMap<String, Object> params = new HashMap<>();
              params.put("tag_mac_address", tagMacAddress);
              params.put("duration", connectionAttemptResult.getConnectionDuration());
              // The recorded event is chosen from connectionAttemptResult.isSuccess(), not from
              // the 5 s rule above.
              final DeviceEventTuple tuple = new DeviceEventTuple(
                      connectionAttemptResult.isSuccess() ? DeviceEvent.BTLE_CONNECT_SUCCESS : DeviceEvent.BTLE_CONNECT_FAILURE, params);
              coreEnv.getEventsManager().record(tuple);
          }

            try {
                // Disconnects and closes the GATT and nulls it. The next startConnection2
                // therefore creates a new GATT instead of reusing this one.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            } catch (Exception ex) {
                CLog.e(TAG, "closeConnection", ex);
            }


            // mark as disconnected after a delay that grows with the failures
            long delay = consecutiveFailures * 1000L;

            if (delay > maxRetryDelay) {
                delay = maxRetryDelay;
            }

            handler.sendEmptyMessageDelayed(TagConnectionManager.TagConnectionHandler.MARK_DISCONNECTED, delay);
        }

        /**
         * Runs on the handler thread once services are found. It checks the tag, finds the
         * characteristics, authorizes, sets up log and OTA transfer, writes device id and version,
         * reads the tag status, moves to CONNECTED, applies instructions, tries an OTA and then
         * posts registration. Any failed step before the status read returns early and leaves the
         * state at INITIALIZING.
         */
        private void runStartSequence() {
            try {
                watchdog.startDefaultTimeout("setup_start");
                // Guards against an abort or teardown that happened between discovery and this
                // message.
                if (isAborted() || (getConnectionState() != TagConnectionState.INITIALIZING) ||
                        (gatt == null)) {
                    CLog.w(TAG, "initialize: aborting " + getConnectionState());
                    return;
                }

                final String connectMsg = "Connected to tag: " + tagMacAddress;
                DebugUtils.toast(coreEnv.getContext(), TAG, connectMsg, false);

                short companyId = tagDb.getTagCompanyId(tagMacAddress);
                // A company id of 0 makes the code ask tagStatusManager whether the tag is
                // connectable. A positive id is recorded. A negative id does neither.
                if (companyId == 0) {
                    boolean reachable = tagStatusManager.isConnectable(tagMacAddress);
                    if (!reachable) {
                        CLog.i(TAG, "Not connectable "+tagMacAddress);
                        return;
                    }
                } else if (companyId > 0) {
                    tagStatusManager.setTagCompanyId(tagMacAddress, companyId);
                }

                lastTripStart = -1;

                BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
                if (service == null) {
                    CLog.e(TAG, "Cannot find tag service");
                    return;
                }

                commandCharacteristic = service.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
                if (commandCharacteristic == null) {
                    CLog.e(TAG, "Cannot find tag command characteristic");
                    return;
                }

                TagEncryptionMode encryptionMode = coreEnv.getConfiguration().getTagEncryptionMode();

                // NEVER skips the auth characteristic entirely. ALWAYS requires it and blacklists
                // the tag when it is missing. Any other mode carries on without an authorizer.
                if (encryptionMode == TagEncryptionMode.NEVER) {
                    CLog.i(TAG, "TagEncryptionMode NEVER - not discovering auth characteristic");
                    // skip creating authorizer
                } else {

                    BluetoothGattCharacteristic authChr = service.getCharacteristic(UUID.fromString(authCharacteristicUuid));
                    if (authChr == null) {
                        if (encryptionMode == TagEncryptionMode.ALWAYS) {
                            CLog.w(TAG, "No authcharacteristic with TagEncryptionMode.ALWAYS - adding to blacklist and disconnecting");
                            tagDb.blacklistTag(tagMacAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                            return;

                        } else {
                            // no authchr means old firmware
                            CLog.i(TAG, "No tag authcharacteristic - must be older firmware with encyption mode " + encryptionMode);
                        }
                    } else {
                        authorizer = new TagAuthorizer(coreEnv.getContext(), tagMacAddress,
                                authChr, tagSyncAccess);

                        CLog.i(TAG, "Created TagAuthorizer, encryptionMode=" + encryptionMode);
                    }
                }

                accelCharacteristic = service.getCharacteristic(UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972"));
                if (accelCharacteristic == null) {
                    CLog.e(TAG, "Cannot find accel stream characteristic");
                    return;
                }
                // Accel notifications are required: without them there is no impact, panic or
                // status stream, so setup stops. Audio below is optional unless registering for it
                // fails.
                if (!gatt.setCharacteristicNotification(accelCharacteristic, true)) {
                    CLog.e(TAG, "Cannot register for updates on accel stream characteristic");
                    return;
                }

                audioCharacteristic = service.getCharacteristic(UUID.fromString("B7374B79-12EF-4B6D-A717-EF1194B10729"));
                if (audioCharacteristic == null) {
                    CLog.i(TAG, "Cannot find audio stream characteristic");
                } else if (!gatt.setCharacteristicNotification(audioCharacteristic, true)) {
                    CLog.e(TAG, "Cannot register for updates on audio stream characteristic");
                    return;
                }

                //send negotiation command before the other commands
                String negCommand = Sp.get().getString("negotiation_command", null);
                // The stored command is written with byte 0x2e in front of the string's bytes,
                // before authorization starts.
                if (negCommand != null) {
                    final int LEN = negCommand.length();
                    CLog.i(TAG, "Writing negotiation command len=" + LEN);
                    byte[] send = new byte[LEN + 1];
                    send[0] = 0x2e;
                    byte[] cmd = negCommand.getBytes();
                    for (int i = 0; i < LEN; i++) {
                        send[i + 1] = cmd[i];
                    }
                    tagSyncAccess.write(commandCharacteristic, send, TagSynchronousAccess.WriteMode.Authenticated);
                }

                if (authorizer != null) {
                    CLog.i(TAG, "Starting to authorize...");
                    TagAuthorizer.AuthorizeResult authResult = authorizer.authorize();

                    // A server rejection blacklists the tag for the server-rejection period. Any
                    // other non-success result uses the general-failure period.
                    if (authResult == TagAuthorizer.AuthorizeResult.FAIL_SERVER_REJECTION) {
                        CLog.i(TAG, String.format(Locale.US, "Auth failed due to server rejection: Blacklisting %s for %d seconds",
                                tagMacAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds()));
                        tagDb.blacklistTag(tagMacAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds());
                        return;
                    } else if (authResult != TagAuthorizer.AuthorizeResult.SUCCESS) {
                        CLog.i(TAG, "Unable to authorize... connection unlikely to work");
                        tagDb.blacklistTag(tagMacAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                        return;
                    }
                }

                if (!tagSyncAccess.isTagActivated()){

                    CLog.e(TAG, "Connected tag is not activated. Probably hijacked from activation thread");
                    return;
                }

                // With ALWAYS, a tag that does not require authorization is refused the same way
                // as one without the auth characteristic.
                if(!tagSyncAccess.isTagAuthorizationRequired() && (encryptionMode == TagEncryptionMode.ALWAYS)){
                    CLog.i(TAG, "Authorization not required for TagEncrytionMode.ALWAYS - blacklisting and disconnecting");
                    tagDb.blacklistTag(tagMacAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());

                    return;
                }

                flagSeriesBreak();

                // Both need the live GATT. Either failing stops setup before the attempt counts as
                // initialized.
                if (!logXfer.init(gatt)) {
                    CLog.e(TAG, "Unable to initialise log xfer");
                    return;
                }

                if (!otaUpdater.init(gatt)) {
                    CLog.e(TAG, "Unable to initialise OTA");
                    return;
                }

                connectionAttemptResult.onInitialized();
                
                // startsequence
                {
                    CLog.i(TAG, "Running tag startsequence, KEEP_ALIVE_PERIOD="+keepAlivePeriod);

                    coreEnv.getFilterEngine().pushJSON("tag_connect", "true");
                    // The device id is the first command after setup. Failure throws, which the
                    // catch below logs, ending the sequence.
                    if (!writeDeviceId()) {
                        throw new Exception("Failed to set device ID");
                    }

                    checkAborted("set device");

                    //always notify tag of version - old tags will just ignore the command
                    final byte versionCmd[] = {18, 0x01};
                    tagSyncAccess.write(commandCharacteristic, versionCmd, TagSynchronousAccess.WriteMode.Authenticated);

                    checkAborted("note version");

                    sendKeepAlive();

                    checkAborted("keepalive");

                    // clear any previous KEEP_ALIVE_PERIODIC messages
                    removeMessages(KEEP_ALIVE_PERIODIC);
                    // Starts the periodic keep-alive chain from here; the first tick comes one
                    // period later.
                    if (keepAlivePeriod > 0) {
                        sendEmptyMessageDelayed(KEEP_ALIVE_PERIODIC, keepAlivePeriod);
                    }

                    // pull tag status
                    LogChunk statusLogChunk = pullTagStatus();
                    // The status block goes to the filter engine raw; a nonzero result is only
                    // logged. It is then parsed into a TagStatus seeded with any server response
                    // stored locally. Failure closes the connection before throwing.
                    if (statusLogChunk != null) {
                        if (0 != coreEnv.getFilterEngine().pushRawTagStatus(statusLogChunk.getData()))
                            CLog.e(TAG, "Nonzero status pushing status block to FIL to parse!");
                        byte logData[] = statusLogChunk.getData();
                        TagStatus tmpStatus = new TagStatus(TagStatus.parseMac(logData));
                        tmpStatus.setServerResponse(tagStatusManager.getServerResponse(tmpStatus.tagMacAddress), "local");
                        tmpStatus.updateStats(statusLogChunk);
                        this.tagStatus = tmpStatus;
                    } else {
                        closeConnection();
                        throw new Exception("Log xfer failed");
                    }

                    checkAborted("status read");

                    watchdog.startDefaultTimeout("connected");
                    connectionAttemptResult.onConnected();
                    // CONNECTED is set only after tagStatus exists, because handlers that test for
                    // CONNECTED read tagStatus without a null check.
                    setConnectionState(TagConnectionState.CONNECTED);

                    // From here impact alerts are accepted, since handleImpactAlert needs a
                    // non-negative trip start.
                    lastTripStart = tagStatus.getStartOfLastTrip();

                    CLog.i(TAG, "startOfLastTrip="+lastTripStart+
                            " lastAbort="+ tagStatus.getLastAbortReasonMessage());
                    tagStatusManager.setTagStatus(tagStatus);

                    eventListener.onTagConnected(tagMacAddress, tagStatus);

                    checkAborted("pre instructions");
                    applyInstructions(tagStatus, authorizer);

                    // Check if we need a firmware update to be applied, and if so, apply it and return
                    //  true. If there are no updates to be applied, this returns false.
                    checkAborted( "pre fastOTA");
                    otaPending = applyFirmwareUpdate(tagStatus);
                    // Registration runs as a separate message, so its network call starts after
                    // this sequence returns.
                    handler.sendEmptyMessage(TagConnectionManager.TagConnectionHandler.REGISTER_TAG_CONNECTION);
                }
            } catch (TagConnectionAbortedException tcae) {
                CLog.i(TAG, "CheckAborted: " + tcae.getMessage());
            }
            catch (InterruptedException ex) {
                CLog.w(TAG, "Interrupted during start sequence");
            } catch (Exception ex) {
                CLog.e(TAG, ex.getMessage(), ex);
            }
        }

        /**
         * Writes each Base64-decoded instruction to its named characteristic, or to the command
         * characteristic when none is named. Entries for the auth characteristic are not written;
         * they are collected and handed with the session key to the authorizer. A failed write is
         * logged and the loop carries on.
         */
        private void applyInstructions(TagStatus status, TagAuthorizer authorizer) {
            List<TagInstruction> instructions = status.getInstructions();
            if (instructions == null) {
                return;
            }

            BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
            List<TagInstruction> keyInsList = new ArrayList<>();
            for (TagInstruction ins : instructions) {
                BluetoothGattCharacteristic chr = commandCharacteristic;
                if (ins.characteristic != null) {
                    if (ins.characteristic.equals(authCharacteristicUuid)) {
                        /* key installation entry presented in instructions */
                        keyInsList.add(ins);
                        continue;
                    }
                    // Looked up in the tag service by UUID. applyInstructions runs from
                    // runStartSequence and from registerTagConnectionComplete, so the service
                    // exists only while gatt is set.
                    chr = service.getCharacteristic(UUID.fromString(ins.characteristic));
                }

                if (!tagSyncAccess.write(chr, Base64.decode(ins.data, Base64.DEFAULT),
                        TagSynchronousAccess.WriteMode.Authenticated)) {
                    CLog.w(TAG, "Failed "+ins);
                }
            }

            if (keyInsList.size() > 0) {
                CLog.i(TAG, "Instructions included "+keyInsList.size()+
                        "key installation entries");
                if (authorizer != null) {
                    // just have authorizer decode and install key.
                    final TagSessionKey sessionKey = status.getSessionKey();
                    if (sessionKey != null) {
                        CLog.i(TAG, "Installing new session key for tag " + tagMacAddress + " hash " + sessionKey);
                        authorizer.installSessionKey(sessionKey, keyInsList);
                    } else {
                        CLog.w(TAG, "Null session key provided with auth instructions");
                    }
                } else {
                    CLog.w(TAG, "Auth not supported - ignoring key installation instructions");
                }
            }
        }

        /**
         * Reads an auth challenge when an authorizer exists and then posts the request. The
         * observer callbacks only post handler messages, so their effects run on the handler
         * thread. Each outcome ends in one REGISTER_TAG_CONN_COMPLETE.
         */
        private void callRegisterTagConnection() {
            try {
                checkAborted("callRegisterTagConnection");

                byte[] challenge = null;
                if (authorizer != null) {
                    watchdog.startDefaultTimeout("readTagChallenge");
                    byte[] challengeBuffer = authorizer.readChallenge();
                    challenge = challengeBuffer;
                    if (challenge != null) {
                        TagEncryptionMode mode = coreEnv.getConfiguration().getTagEncryptionMode();
                        // In OPTIONAL mode a tag that does not require authorization is sent
                        // without a challenge. In other cases a challenge that was read is
                        // included.
                        if ((mode == TagEncryptionMode.OPTIONAL) && !tagSyncAccess.isTagAuthorizationRequired()) {
                            CLog.i(TAG, "Clearing challenge because tag is OPEN");
                            challenge = null;
                        } else
                            CLog.i(TAG, "Including challenge because tag is SECURE");
                    }
                }

                // Gives the network round trip 60 s on the watchdog before registration completes.
                watchdog.scheduleTimeout(60000, "callRegisterTagConnection");
                final TagConnectionRequest request = new TagConnectionRequest(tagStatus, challenge);
                final String mac = tagStatus.getTagMacAddress();
                Type requestType =
                        new TypeToken<TagConnectionRequest>() {}.getType();
                Type responseType =
                        new TypeToken<TagConnectionResponse>() {}.getType();
                passThruRequester.post("/mobile/v3/register_tag_connection", null , request, requestType, null, null, responseType, new Observer<TagConnectionResponse>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(TagConnectionResponse response) {
                                Message msg = new Message();
                                msg.what = TagConnectionHandler.REGISTER_TAG_CONN_RESPONSE;
                                RegisterTagConnection tuple = new RegisterTagConnection(request, response);
                                msg.obj = tuple;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e instanceof NetworkException)
                                {
                                    NetworkException ne = (NetworkException)e;
                                    // A 4xx reply is treated as a final answer: the request is not
                                    // saved for retry, and only completion is posted. Other errors
                                    // save the request via REGISTER_TAG_CONN_ERROR first.
                                    if ((ne.httpCode >= 400) && (ne.httpCode < 500))
                                    {
                                        // server rejected the request - no retry
                                        CLog.w(TAG, "register_tag_connection: server rejected request  mac=" + mac + " httpCode=" + ne.httpCode);
                                        handler.sendEmptyMessage(TagConnectionHandler.REGISTER_TAG_CONN_COMPLETE);
                                        return;
                                    }
                                }
                                CLog.w(TAG, "register_tag_connection failed " + e);
                                Message msg = new Message();
                                msg.what = TagConnectionHandler.REGISTER_TAG_CONN_ERROR;
                                msg.obj = request;
                                handler.sendMessage(msg);
                                handler.sendEmptyMessage(TagConnectionHandler.REGISTER_TAG_CONN_COMPLETE);
                            }

                            @Override
                            public void onComplete() {
                                handler.sendEmptyMessage(TagConnectionHandler.REGISTER_TAG_CONN_COMPLETE);
                            }
                        }, Boolean.FALSE);
            } catch (TagConnectionAbortedException tcae) {
                CLog.i(TAG, "CheckAborted: " + tcae.getMessage());
            } catch (Exception ex) {
                CLog.e(TAG, ex.getMessage(), ex);
            }
        }

        /**
         * Continues setup after registration, whatever its result. It enables location posting for
         * LPWAN tags, applies instructions again (the server response may have replaced them) and
         * starts the initial log pull.
         */
        public void registerTagConnectionComplete() {
            if (tagStatus == null) {
                CLog.i(TAG, "register_tag_connection_complete called after tag disconnected");
                return;
            }

            watchdog.startDefaultTimeout("register_tag_connection_complete");

            shouldPostLocationToTag = (tagStatus.getLpwanDeviceType() > 0);
            CLog.i(TAG, "shouldPostLocationToTag="+shouldPostLocationToTag);

            applyInstructions(tagStatus, authorizer);
            sendEmptyMessage(TagConnectionHandler.PULL_TAG_LOG);
        }

        /**
         * Stores the server's response in the live status and tells tagStatusManager. It is
         * ignored once closeConnection has cleared tagStatus.
         */
        public void onRegisterResponse(RegisterTagConnection tuple) {
            if (tagStatus == null) {
                CLog.i(TAG, "register_tag_connection_response called after tag disconnected");
                return;
            }

            tagStatus.setServerResponse(tuple.response, "remote");
            tagStatusManager.onTagConnected(tuple.request.tagMacAddress, tuple);
        }

        /**
         * Unlike the response path, the request is saved even when the tag has already
         * disconnected; the null check only logs.
         */
        public void onRegisterError(TagConnectionRequest request) {
            if (tagStatus == null) {
                CLog.i(TAG, "register_tag_connection_error called after tag disconnected");
            }

            tagStatusManager.saveConnectionRequest(request);
        }

        /**
         * Accepts the callback only for the MAC being connected, with a live GATT and the state
         * still CONNECTING. Then it moves to DISCOVERING and starts service discovery.
         */
        private void onConnected2(String tagMacAddress)
        {
            if (isAborted()) {
                return;
            }

            if (TagConnectionManager.this.tagMacAddress == null) {
                CLog.e(TAG, "onConnected: no active connection");
            } else if (gatt == null) {
                CLog.w(TAG, "onConnected: Gatt is null");
            } else if (!TagConnectionManager.this.tagMacAddress.equals(tagMacAddress)) {
                CLog.w(TAG, "onConnected: received STATE_CONNECTED for unexpected device " +
                    tagMacAddress + " != " + TagConnectionManager.this.tagMacAddress);
            } else {
                TagConnectionState state = getConnectionState();
                if (state != TagConnectionState.CONNECTING) {
                    CLog.w(TAG, "Service discovery: " + state);
                    return;
                }
                setConnectionState(TagConnectionState.DISCOVERING);
                CLog.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());

                // Example: connect delay 1000 plus 6000 is 7000 ms, doubled to 14000 ms after one
                // failure.
                watchdog.scheduleTimeout(scaleByFailures(getConnectDelay() + 6000),
                        "discovering");
            }
        }


        /**
         * Matches the MAC again, then moves to INITIALIZING and runs the whole start sequence
         * inline on the handler thread.
         */
        private void onServicesDiscovered2(String tagMacAddress)
        {
            if (isAborted()) {
                return;
            }

            if (TagConnectionManager.this.tagMacAddress == null) {
                CLog.e(TAG, "onConnected: no active connection");
            } else if (!TagConnectionManager.this.tagMacAddress.equals(tagMacAddress)) {
                CLog.w(TAG, "onConnected: received SERVICES_DISCOVERED for unexpected device " +
                        tagMacAddress + " != " + TagConnectionManager.this.tagMacAddress);
            } else {
                connectionAttemptResult.onServicesDiscovered();
                setConnectionState(TagConnectionState.INITIALIZING);
                runStartSequence();
            }
        }
        private void onDisconnected(String tagMacAddress)
        {
            CLog.i(TAG, "onDisconnected: in state "+getConnectionState());
            closeConnection();
        }

        /**
         * Resets per-attempt state, then either reuses the existing GATT for the same tag or
         * creates a new one. Returns false only when the reuse connect, the device lookup or GATT
         * creation fails.
         */
        private boolean startConnection2(String tagMacAddress)
        {
            // Counted before the outcome is known. A failed attempt therefore leaves the count
            // raised, and only a long enough connection or a different tag resets it.
            consecutiveFailures++;

            connectionAttemptResult.startConnection(tagMacAddress);

            tagStatus = null;
            authorizer = null;
            connectionPriorityCount = 0;
            clearImpactTime();
            tagSyncAccess.reset();

            // Reuse applies only while gatt is still set; closeConnection nulls it, so reuse
            // happens only for attempts started without a full teardown.
            if ((tagMacAddress.equals(TagConnectionManager.this.tagMacAddress)) && (gatt != null)) {
                tagSyncAccess.init(TagConnectionManager.this.tagMacAddress, gatt);
                if (getConnectionState() == TagConnectionState.CONNECTED) {
                    return true;
                }
                CLog.i(TAG, "Trying to use an existing Gatt for connection");
                {
                    if (!gatt.connect()) {
                        CLog.w(TAG, "connect: could not reuse connection");
                        return false;
                    }
                    changeConnectionPriority(true);
                    return true;
                }
            }

            // Switching tags starts the failure count from 0. For example, the count becomes 1 at
            // the top and is reset here.
            if (!tagMacAddress.equals(TagConnectionManager.this.tagMacAddress)) {
                consecutiveFailures = 0;
            }

            // Android expects the upper-case form here, while this class stores and compares
            // lower-case MACs.
            BluetoothDevice device = TagUtils.getAdapter(coreEnv.getContext()).getRemoteDevice(tagMacAddress.toUpperCase(Locale.US));
            if (device == null) {
                CLog.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // The autoConnect argument is false, and every callback goes to the single
            // gattCallback.
            gatt = device.connectGatt(coreEnv.getContext(), false, gattCallback);

            if (gatt != null) {
                TagConnectionManager.this.tagMacAddress = tagMacAddress;
                tagSyncAccess.init(TagConnectionManager.this.tagMacAddress, gatt);

                changeConnectionPriority(true);

                // Example: 8000 ms with no failures, 16000 ms after one, and at most 24000 ms.
                watchdog.scheduleTimeout(scaleByFailures(8000),
                        "init");

                CLog.i(TAG, "Initiate connection to " + tagMacAddress + " state=" + getConnectionState());
            } else {
                CLog.w(TAG, "Gatt was null");
                return false;
            }

            return true;
        }

        /**
         * Writes command 4 followed by the device id as 16 binary bytes. Hyphens are removed and
         * each pair of hex digits becomes one byte; for example "0a" becomes 0x0A. Bytes beyond
         * the id's length stay 0.
         */
        private boolean writeDeviceId() {
            String deviceid = coreEnv.getConfiguration().getDeviceID().replace("-","");
            byte payload[] = new byte[17]; // 1 + 16 bytes for 128 bit
            byte cmd = 4;
            payload[0] = cmd;
            CLog.i(TAG, "converting deviceid " + StringUtils.getShortenedString(deviceid) + " to binary");
            for (int i = 0, j = 0; i < 32; i+=2, j++) {
                if (i < deviceid.length()) {
                    payload[j + 1] = (byte) ((Character.digit(deviceid.charAt(i), 16) << 4)
                                             + Character.digit(deviceid.charAt(i+1), 16));
                }
            }
            return tagSyncAccess.write(commandCharacteristic, payload,
                    TagSynchronousAccess.WriteMode.Authenticated);
        }

        /**
         * Sends the two bytes {16, 0} ('\020' is octal 16). It does so only if the keep-alive
         * preference allows it and the state is CONNECTED, and it logs any failure instead of
         * throwing.
         */
        private void sendKeepAlive()
        {
            try {
                if (!Sp.get().getBoolean("tag_send_keepalive",
                        AppConfiguration.PREF_TAG_SEND_KEEPALIVE_DEFAULT)) {
                    return;
                }
                if (getConnectionState() != TagConnectionState.CONNECTED) {
                    return;
                }
                byte keepAlivePayload[] = { '\020', 0 };
                boolean success = tagSyncAccess.write(commandCharacteristic, keepAlivePayload,
                        TagSynchronousAccess.WriteMode.Authenticated);
                CLog.i(TAG, "sendKeepAliveInstruction success="+success);
            } catch (Exception ex) {
                CLog.e(TAG, "sendKeepAliveInstruction", ex);
            }
        }

        /**
         * Needs server time from the filter engine and a known tagStatus. It writes command 2, the
         * status's connection nonce and the server time in whole seconds as a 9-byte little-endian
         * payload. For example, 5,250,000 µs becomes 5 s.
         */
        public boolean setTagClock(TagStatus tagStatus, FilterEngineIF filterEngine) {
            if(!filterEngine.servtimeReady() || tagStatus == null) {

                CLog.w(TAG, "FAILED: could not prepare command for setting tag time because clock is not yet updated from server");

                return false;
            }
            else {

                try {

                    long epochMicros = filterEngine.servtimeMicros(); // server time now
                    if(epochMicros == 0) {
                        CLog.w(TAG, "setTagClock: could not set tag timestamp because epoch = 0");
                        return false;
                    }
                    int epochSec = (int) (epochMicros / 1000000);

                    ByteBuffer buff = ByteBuffer.allocate(9);
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    buff.put((byte) 2);
                    buff.putInt(tagStatus.connectionNonce);
                    buff.putInt(epochSec);

                    byte[] buffer = buff.array();

                    return tagSyncAccess.write(commandCharacteristic, buffer, TagSynchronousAccess.WriteMode.Authenticated);
                } catch(Exception ex){
                    CLog.w(TAG, "setTagClock: failed to set clock "+ex.getMessage());
                    return false;
                }
            }
        }
    }

    /**
     * Reads the flag and the state under one lock. Being DISCONNECTING or DISCONNECTED counts as
     * aborted, so teardown also stops callbacks and running sequences.
     */
    private boolean isAborted() {
        boolean abort;
        TagConnectionState state;
        synchronized (this) {
            abort = abortRequested;
            state = getConnectionState();
        }
        return abort || (state == TagConnectionState.DISCONNECTED) ||
                state == TagConnectionState.DISCONNECTING;
    }

    /**
     * Accepted only from DISCONNECTED, so calls during teardown or back-off are ignored. The
     * CONNECT message runs 1 s later on the handler thread.
     */
    public synchronized void connect(String tagMacAddress) {
        TagConnectionState state = getConnectionState();
        if (state != TagConnectionState.DISCONNECTED) {
            CLog.w(TAG, "Ignoring connect request while " + state);
            return;
        }
        setConnectionState(TagConnectionState.CONNECTING);
        Message msg = Message.obtain();
        msg.what = TagConnectionHandler.CONNECT;
        msg.obj = tagMacAddress;
        handler.sendMessageDelayed(msg, 1000L);
    }

    /**
     * Goes through the handler, so closeConnection runs in order with the other lifecycle steps.
     */
    public void requestDisconnect() {
        handler.sendEmptyMessage(TagConnectionHandler.DISCONNECT);
    }

    public synchronized TagConnectionState getConnectionState() {
        return connectionState;
    }

    public synchronized LogOffsetInfo getLastLogOffset() {
        return lastLogOffset;
    }

    /**
     * Snapshot saved by the impact reader when it stops. handleImpactAlert matches it against the
     * tag MAC and impact count to resume.
     */
    public class LogOffsetInfo {
        public final long logOffset;
        public final int impactId;
        public final String tagMacAddress;

        public LogOffsetInfo(long logOffset, int impactId, String tagMacAddress) {
            this.logOffset = logOffset;
            this.impactId = impactId;
            this.tagMacAddress = tagMacAddress;
        }

        @Override
        public String toString() {
            return "LogOffsetInfo{" +
                    "logOffset=" + logOffset +
                    ", impactId=" + impactId +
                    ", tagMacAddress='" + tagMacAddress + '\'' +
                    '}';
        }
    }

    public synchronized String getTagMacAddress() {
        return tagMacAddress;
    }

    public static int getConnectDelay() {
        return connectDelayMillis;
    }

    public static int getServiceDiscoveryDelay() {
        return serviceDiscoveryDelayMillis;
    }

    public void setWifiAccessPointEnabled(boolean enable)
            throws Exception {
        // Two-byte command 0x1f followed by 1 to enable or 0 to disable. A failed write is raised
        // as a TagException.
        byte payload[] = { (byte) 0x1f, (enable) ? (byte) 1 : (byte) 0 };
        if (!tagSyncAccess.write(commandCharacteristic, payload,
                TagSynchronousAccess.WriteMode.Authenticated)) {
            throw new TagException("Write failed");
        }
        CLog.i(TAG, "changeWiFiAccessPointState enable="+enable);
    }


    public synchronized void setLastLogOffset(LogOffsetInfo offsetInfo) {
        this.lastLogOffset = offsetInfo;
    }

    /**
     * Idempotent: only the first call logs and queues a disconnect. The flag then stays set until
     * the next CONNECT clears it.
     */
    public synchronized void abort() {
        if (abortRequested) {
            return;
        }

        CLog.i(TAG, "aborting connection");

        abortRequested = true;
        requestDisconnect();
    }

    // when initially connecting for the first time, do not get connection priority,
    // but we can ask for higher priority after initial connection
    @SuppressLint("NewApi")
    private synchronized void changeConnectionPriority(boolean isHigh) {
        // Reference-counted: only the first high request asks for HIGH, and only the release that
        // drops the count from 1 to 0 asks for BALANCED. For example, high, high, low, low sends
        // HIGH once and BALANCED once. Extra releases at 0 are ignored, and any exception resets
        // the count to 0.
        if (!supportsConnectionPriority) return;

        try {
            if (isHigh) {
                if (connectionPriorityCount == 0) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    CLog.i(TAG, "Connection priority: balanced->high");
                }

                connectionPriorityCount++;
            } else {
                if (connectionPriorityCount > 0) {
                    if (connectionPriorityCount == 1) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                        CLog.i(TAG, "Connection priority: high->balanced");
                    }

                    connectionPriorityCount--;
                }
            }
        } catch (Exception ex) {
            CLog.w(TAG, "Failed to changeConnectionPriority " + ex.toString());
            connectionPriorityCount = 0;
        }
    }

    /**
     * Activation writes {5, 0} and deactivation writes {6}. The outcome is reported through the
     * emitter: a write failure and a thrown exception both become onError.
     */
    public void sendActivateCommand(boolean activate, CompletableEmitter emitter)
    {
        try {
            byte sendCommand[];
            if (activate) {
                byte payload[] = {(byte) 5, (byte) 0};
                sendCommand = payload;
            } else {
                byte payload[] = { (byte) 6 };
                sendCommand = payload;
            }
            CLog.i(TAG, "sendActivateCommand activate="+activate);
            if (!tagSyncAccess.write(commandCharacteristic, sendCommand,
                    TagSynchronousAccess.WriteMode.Authenticated)) {
                emitter.onError(new TagException("Write failed"));
            } else {
                emitter.onComplete();
            }
        } catch (Exception ex) {
            CLog.w(TAG, "sendActivateCommand "+ex.toString());
            emitter.onError(ex);
        }
    }

    /**
     * A pending delayed disconnect is dropped if closeConnection runs first, since that removes
     * all queued messages.
     */
    public void disconnectDelayed(long delay) {
        handler.sendEmptyMessageDelayed(TagConnectionHandler.DISCONNECT, delay);
    }

    /**
     * Safe to call from any thread. The handler decides whether the location is actually written,
     * and postLocation inside the handler throttles it.
     */
    public void postLocation(Location location) {
        Message msg = Message.obtain();
        msg.what = TagConnectionHandler.LOCATION_CALLBACK;
        LocationMessage lm = new LocationMessage(location);
        msg.obj = lm;
        handler.sendMessage(msg);
    }

    /**
     * The compare-and-set happens under the lock and the log line outside it. Setting the same
     * state twice is a silent no-op.
     */
    public void setConnectionState(TagConnectionState state) {
        boolean change = false;
        final TagConnectionState old;
        synchronized (this) {
            old = connectionState;
            if (old != state) {
                connectionState = state;
                change = true;
            }
        }
        if (change) {
            CLog.i(TAG, old+"->"+state);
        }
    }

    // scales the delay by the number of consecutive failures, between 1 and 3 times
    private int scaleByFailures(int delay) {
        // Example: 0 failures multiply by 1, one failure by 2, and five failures are capped at 3;
        // a 1000 ms delay becomes 1000, 2000 or 3000 ms.
        int factor = consecutiveFailures + 1;
        if (factor > 3) {
            factor = 3;
        }
        return delay * (factor >= 1 ? factor : 1);
    }

    /**
     * Writes the caller's bytes unchanged to the command characteristic. Both a failed write and
     * any exception reach the caller after being logged.
     */
    public void sendBleCommand(byte [] payload) throws Exception {
        try {
            if (!tagSyncAccess.write(commandCharacteristic, payload,
                    TagSynchronousAccess.WriteMode.Authenticated)) {
                throw new TagException("Write failed");
            }
        } catch (Exception ex) {
            CLog.w(TAG, "sendBleCommand "+ex.toString());
            throw ex;
        }
    }

    public boolean sendPanicCommand(boolean onOff, String panicUuid, TagConstants.TriggerSource source, short delay)
    {
        try {
            // command, on/off, and with a panic: trigger source, 4 bytes of the uuid and the delay
            int size = onOff ? 9 : 2;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) 30);
            buffer.put(onOff ? (byte) 1 : (byte) 0);
            if (onOff) {
                // One named trigger source is encoded as 2; every other source is encoded as 1.
                buffer.put(source == TagConstants.TriggerSource.SIRI ? (byte) 2 : (byte) 1);
                buffer.put(StringUtils.getBytes(UUID.fromString(panicUuid)), 0, 4);
                buffer.putShort(delay);
            }

            if (tagSyncAccess.write(commandCharacteristic, buffer.array(),
                    TagSynchronousAccess.WriteMode.Authenticated)) {
                return true;
            }
        } catch (Exception ex) {
            CLog.w(TAG, "sendPanicCommand "+ex.toString());
        }

        return false;
    }


    /**
     * Builds a cold Observable that fetches an image from log 8 in successive reads at increasing
     * offsets. It runs on the io scheduler and delivers to the observer on the main thread. The
     * fetch raises connection priority and releases it on both the success and the error path.
     */
    public void requestImage(TagConstants.Camera which, Observer<byte[]> observer) {
        CLog.i(TAG, "tag_image_request camera=" + which + " transport=bt");
        synchronized (this) {
            ObservableOnSubscribe<byte[]> imageSource = new ObservableOnSubscribe<byte[]>() {
                @Override
                public void subscribe(ObservableEmitter<byte[]> e) throws Exception {
                    try {
                        changeConnectionPriority(true);
                        byte[] data = null;
                        ByteArrayOutputStream received = null;
                        int offset = 0;
                        int size = Integer.MAX_VALUE;
                        int maxRetries = 3;
                        int pictOffset = 0;
                        // Stops once the total size is reached, or as soon as the link leaves
                        // CONNECTED; a lost link ends the fetch early with whatever bytes were
                        // collected.
                        while ((offset < size) && (getConnectionState() == TagConnectionState.CONNECTED)) {
                            LogChunk singleRead = tagSyncAccess.readLogChunk((byte) 8, offset,
                                    0, false);
                            byte[] readData = singleRead.getData();
                            // The first read fixes the total size from xferRemainTotal. A negative
                            // value fails the fetch.
                            if (size == Integer.MAX_VALUE) {
                                size = singleRead.xferRemainTotal;
                                if (size < 0) {
                                    throw new RuntimeException("getImage: invalid image size="+size);
                                }
                            }
                            // Up to three empty reads in a row are tolerated, and a non-empty read
                            // resets the allowance. The fourth consecutive empty read throws.
                            if (readData.length == 0) {
                                if (maxRetries == 0) {
                                    throw new RuntimeException("getImage: Unable to complete image fetching, keep getting zero length chunks, total size="+size+" offset="+offset);
                                }
                                --maxRetries;
                                CLog.w(TAG, "getImage: Got zero length chunk, total size="+size+" offset="+offset+" num of retries left="+maxRetries);
                            } else {
                                maxRetries = 3;
                            }
                            // Bytes past the declared size are dropped. For example, size 2500
                            // with 1000-byte reads copies 1000, 1000 and then 500.
                            int amountToCopy = Math.min(readData.length, size - offset);
                            offset += readData.length;
                            if (received == null) {
                                received = new ByteArrayOutputStream();
                            }
                            received.write(readData, 0, amountToCopy);
                            pictOffset += amountToCopy;
                            CLog.i(TAG, "getImage: log read: size="+size+" offset="+offset+" picOffset="+pictOffset);
                        }
                        // data stays null if the loop never ran, for instance when the link was
                        // not CONNECTED at subscribe time, and null is then emitted as the result.
                        if (received != null) {
                            data = received.toByteArray();
                        }
                        changeConnectionPriority(false);
                        CLog.i(TAG, "tag_image_response camera=" + which + " transport=bt size=" + size);
                        // Emits only if the subscriber is still attached. On the error path, an
                        // error the emitter cannot deliver is passed to RxJavaPlugins.onError.
                        if (!e.isDisposed()) {
                            e.onNext(data);
                            e.onComplete();
                        }
                    } catch (Exception ex) {
                        changeConnectionPriority(false);
                        CLog.w(TAG, "tag_image_response camera=" + which + " transport=bt " + ex.toString());
                        if (!e.isDisposed()) {
                            if (!e.tryOnError(ex)) {
                                RxJavaPlugins.onError(ex);
                            }
                        }
                    }
                }
            };
            Observable.create(imageSource)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer);
        }
    }
}
