/*
 * Links one Bluetooth LE tag to one vehicle per session, from scanning through a backend check and
 * user confirmation to, for new inactive tags, writing activation data to the tag. beginLinkingTag
 * pauses the bootstrapper's scan and starts a DutyCycleTask thread, whose LeScanCallback
 * classifies each advertisement by the 16 bytes at offset 9 and hands matches to
 * evaluateScanResults, which picks a tag by a falling RSSI threshold or by the target MAC. The
 * chosen tag is checked with checkTagLinkState; active tags are offered to the listener at once,
 * while inactive ones are first connected over GATT and offered after service discovery.
 * confirmLinkingTag then sends the link request, with a challenge read from inactive tags, writes
 * the returned instructions, checks activation a second later and restores the previous tag if
 * activation failed. Session state lives in mutable fields that finishLinkingTag clears before
 * resuming the bootstrapper, and listener callbacks are delivered on the main looper.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ScannedTag;
import com.talvario.sdk.types.ScannedTags;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Links a tag found by a Bluetooth LE scan to a vehicle.
 */
public class VehicleTagLinker {
    private static final String LOG_TAG = "VehicleTagLinker";

    private final Context context;
    private final Handler mainHandler;
    private final Configuration configuration;
    /**
     * vehicleDb serves vehicle lookups plus the link-state, link and sync requests, whose results
     * arrive through RxJava Observers.
     */
    private final VehicleDb vehicleDb;
    private final SharedPreferences preferences;
    private final TagStatusManager tagStatusManager;
    private final TagController tagController;
    /**
     * The bootstrapper's scan is paused while a session runs and resumed by finishLinkingTag.
     */
    private final BtScanBootstraper scanBootstrapper;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created by startScanning and nulled by stopTagScan; DutyCycleTask keeps its own copy so it
     * can still stop the scan after this field is cleared.
     */
    private LeScanCallback scanCallback;
    /**
     * Candidates of the current scan; null means scanning has stopped, and handleScannedTag then
     * rejects later results with SCANNING_WAS_STOPPED.
     */
    private ScannedTags scannedTags;
    private VehicleTagLinkingListener listener;
    /**
     * The tag chosen by evaluateScanResults or checkCompatLinking; the asynchronous handlers treat
     * null here as linking having stopped and return early.
     */
    private ScannedTag pendingScannedTag;
    /**
     * Set by beginLinkingTag and cleared by finishLinkingTag; reportError and sendLinkingFailed
     * send nothing while it is null.
     */
    private Long pendingVehicleId;
    private Thread dutyCycleThread;
    private BluetoothGatt bluetoothGatt;
    /**
     * Wall-clock start of the scan, from which evaluateScanResults derives elapsed whole seconds.
     */
    private Long scanStartTimeMs;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Created only by connectToTag, so it exists only for new inactive tags; indicateLinkingTag
     * and the GATT callbacks do nothing without it.
     */
    private TagSynchronousAccess tagAccess;
    private TagAuthorizer tagAuthorizer;
    private ConnectionStateHandler connectionStateHandler;
    /**
     * canBeep and canBlink stay null until the link-state response supplies them;
     * indicateLinkingTag returns silently while either is null.
     */
    private Boolean canBeep;
    private Boolean canBlink;
    /**
     * The vehicle's tag MAC when the session began; restorePrevTag relinks it if activating the
     * new tag fails.
     */
    private String prevLinkMacAddress;
    /**
     * While true, either outcome of the link request is reported as
     * ERROR_ACTIVATION_COMMANDS_FAILED, because that request only put back the old tag.
     */
    private boolean restoringPrevTag = false;
    /**
     * True after onTagLinkingConfirm was offered and before a confirmation or error;
     * finishLinkingTag reads it to decide whether to start a scan timeout for the offered tag.
     */
    private boolean confirmSent = false;
    /**
     * List of UUIDs based on "Tag Company ID Override(s)"
     */
    private List<byte[]> companyUuids;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Optional restriction compared with lowercased scanned MACs through equals, so only a
     * lowercase value can match.
     */
    private String targetMacAddress;

    // Timeouts for MAC Addresses
    private HashMap<String, Long> scanTimeouts;

    /**
     * Ignores the given MAC address in scans for the configured number of seconds.
     * Returns whether a timeout was set.
     */
    private boolean startScanTimeout(String macAddress) {
        // The preference is stored as a string; the default "0" disables timeouts, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        int timeoutSecs = Integer.parseInt(this.preferences.getString("tag_activation_negative_indication_timeout_seconds", "0"));

        if (timeoutSecs == 0) {
            return false;
        } else if (timeoutSecs > 0) {
            // Example: timeoutSecs 30 with Clock.now() at 1000000 stores a target of 1030000 for
            // isScanTimedOut to compare against.
            long targetTime = Clock.now() + timeoutSecs * 1000;

            CLog.i(LOG_TAG,
                    String.format(Locale.US,
                            "Scan timing out %s until %d",
                            macAddress, targetTime));

            // A newer timeout for the same MAC replaces the earlier one.
            this.scanTimeouts.put(macAddress,
                    targetTime);

            return true;
        } else {
            // A negative value is only logged and falls through to return false, so nothing is
            // stored.
            CLog.e(LOG_TAG,
                    String.format(Locale.US,
                            "Got a bad value for scan timeout seconds: %d",
                            timeoutSecs));
        }

        return false;
    }

    /**
     * Expired entries are removed lazily here; a MAC is still ignored when Clock.now() equals its
     * target, since only a strictly later time clears it.
     */
    private boolean isScanTimedOut(String macAddress) {
        if (this.scanTimeouts.containsKey(macAddress)) {
            long targetTime = this.scanTimeouts.get(macAddress);

            if (Clock.now() > targetTime) {
                this.scanTimeouts.remove(macAddress);

                return false;
            }

            return true;
        }

        return false;
    }

    // Debug flag onto the VTL
    public static boolean DEBUG = false;

    /**
     * Starts linking a tag to the vehicle with the given short vehicle id.
     */
    public void beginLinkingTag(VehicleTagLinkingListener delegate, Long shortVehicleId) {
        // A null targetMac lets any scanned tag qualify.
        this.beginLinkingTag(delegate, shortVehicleId, null);
    }

    /**
     * Starts linking a tag to the vehicle with the given short vehicle id.
     * If the targetMac restriction is in place, we only consider scans from that tag.
     */
    public synchronized void beginLinkingTag(VehicleTagLinkingListener delegate, Long shortVehicleId,
                                             String targetMac) {
        // If this lookup yields null, the overload called next throws IllegalArgumentException.
        Vehicle vehicle = this.vehicleDb.getVehicle(shortVehicleId);
        this.beginLinkingTag(delegate, vehicle, targetMac);
    }

    /**
     * Starts linking a tag to the given vehicle, only considering the tag already set on the vehicle.
     */
    public void beginLinkingTag(VehicleTagLinkingListener delegate, Vehicle pendingVehicle) {
        // The vehicle's own tagMacAddress becomes the target; when the vehicle has no tag it is
        // null and any tag qualifies.
        this.beginLinkingTag(delegate, pendingVehicle, pendingVehicle.tagMacAddress);
    }

    /**
     * Starts linking a tag to the given vehicle.
     * If the targetMac restriction is in place, we only consider scans from that tag.
     */
    public synchronized void beginLinkingTag(VehicleTagLinkingListener delegate, Vehicle pendingVehicle,
                                             String targetMac) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate must not be null");
        }
        if (pendingVehicle == null) {
            throw new IllegalArgumentException("pendingVehicle must not be null");
        }
        if (pendingVehicle.shortVehicleId == null) {
            throw new IllegalArgumentException("shortVehicleId must not be null");
        }

        CLog.i(LOG_TAG, "Starting beginLinkingTag for shortVehicleId: " + pendingVehicle.shortVehicleId);
        // A running session is ended first, which clears its state and resumes the bootstrapper
        // scan before this session pauses it again below.
        if (listener != null) {
            finishLinkingTag();
        }

        listener = delegate;
        pendingVehicleId = pendingVehicle.shortVehicleId;
        targetMacAddress = targetMac; // Can be null
        // record for rollback
        prevLinkMacAddress = pendingVehicle.tagMacAddress;

        // A new session starts with no confirmation offered, so ending it early starts no scan
        // timeout.
        confirmSent = false;
        scanBootstrapper.pauseScan();

        // The boolean result is ignored; a missing adapter reaches the listener through
        // reportScanFailure instead.
        startScanning();
    }

    /**
     * Asks the tag to blink and/or beep.
     */
    public void indicateLinkingTag(boolean requestedBlink, boolean requestedBeep) {
        // Indication needs the GATT access that exists only for new inactive tags after
        // connectToTag, plus the capabilities from the server check; otherwise the call does
        // nothing.
        if (listener == null || tagAccess == null || pendingScannedTag == null || canBeep == null || canBlink == null) {
            return;
        }

        CLog.i(LOG_TAG, String.format("Received indicateLinkingTag: Requested: {blink=%s, beep=%s} Available: {blink=%s, beep=%s}",
                String.valueOf(requestedBlink),
                String.valueOf(requestedBeep),
                String.valueOf(canBlink),
                String.valueOf(canBeep)));

        // Example: requestedBlink true with canBlink false fails the whole request, so a
        // supported, requested beep is not sent either.
        if ((requestedBlink && !canBlink) || (requestedBeep && !canBeep)) {
            reportError(VehicleTagLinkingError.ERROR_UNSUPPORTED_INDICATION_MODE);

            return;
        }

        // One buffer serves both commands: the blink bytes are written first, then overwritten
        // with the beep bytes.
        byte[] data = new byte[2];

        if (requestedBlink) {
            data[0] = (byte) 0x13;
            data[1] = 1;

            // A failed blink write returns at once, so a requested beep is not attempted.
            if (!tagAccess.write(writeCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated)) {
                reportError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            }
            CLog.i(LOG_TAG, "Sent blink command bytes: " + StringUtils.getHex(data));
        }

        if (requestedBeep) {
            // beep command
            data[0] = (byte) 0x14;
            data[1] = 0;
            if (!tagAccess.write(writeCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated)) {
                reportError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
            } else {
                CLog.i(LOG_TAG, "Sent beep command bytes: " + StringUtils.getHex(data));
            }
        }
    }

    /**
     * Called by the user to confirm linking the tag that was found.
     */
    public void confirmLinkingTag() {
        synchronized (this) {
            if (listener == null || pendingScannedTag == null) {
                return;
            }
            // Clearing confirmSent means a later finishLinkingTag does not put this tag on the
            // scan timeout list.
            confirmSent = false;

            if (pendingScannedTag.isNewInactiveUUID) {
                // Inactive tag: read its challenge before linking
                CLog.i(LOG_TAG, String.format("confirmLinkingTag found inactive tag %s", pendingScannedTag));

                // The challenge read and link run on a new thread rather than the caller's, and
                // the synchronized block is left as soon as it starts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readChallengeAndLink();
                    }
                }).start();

                return;
            }

            CLog.i(LOG_TAG, String.format("confirmLinkingTag found active tag %s", pendingScannedTag));

            // An active tag is linked without a challenge, hence the null third argument.
            SetVehicleTagRequest request = new SetVehicleTagRequest(pendingVehicleId, pendingScannedTag.mac, null);

            linkVehicleToTag(request);
        }
    }

    /**
     * Ends the linking: stops scanning, disconnects from the GATT server and clears the linking state.
     */
    public void finishLinkingTag() {
        synchronized (this) {
            CLog.i(LOG_TAG, String.format("Received finishLinkingTag. Linking state: bluetoothGatt=%s, pendingVehicleId=%s, pendingScannedTag=%s",
                    bluetoothGatt, pendingVehicleId, pendingScannedTag));

            // Scanning stops first so no late scan result can select a tag while the fields below
            // are cleared.
            stopTagScan();

            // disconnect ends the connection and close releases the GATT client; nulling the field
            // below lets the callbacks' checks see the session as over.
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }

            // Ignore the tag offered for confirmation in scans for a while
            if (this.confirmSent && pendingScannedTag != null) {
                // startScanTimeout stores nothing when the timeout preference is 0.
                startScanTimeout(pendingScannedTag.mac);
            }

            // Session fields are reset here; targetMacAddress, companyUuids and
            // notifyCharacteristic are instead overwritten by the next session.
            tagAuthorizer = null;
            writeCharacteristic = null;
            listener = null;
            scanStartTimeMs = null;
            scannedTags = null;
            pendingScannedTag = null;
            pendingVehicleId = null;
            tagAccess = null;
            bluetoothGatt = null;
            connectionStateHandler = null;
            canBeep = null;
            canBlink = null;
            prevLinkMacAddress = null;
            restoringPrevTag = false;
            confirmSent = false;

            // Resuming comes last, after this session's scan and GATT connection are gone.
            scanBootstrapper.resumeScan();
        }
    }

    /**
     * Asks the backend to link the pending vehicle to the tag. For a new inactive tag the
     * instructions in the response are written to the tag and the activation is checked afterwards.
     */
    public void linkVehicleToTag(SetVehicleTagRequest tagRequest) {
        // Serves three requests: the active-tag link, the inactive-tag link carrying a challenge,
        // and the restore of the previous tag.
        this.vehicleDb.linkVehicleToTag(tagRequest, new Observer<SetVehicleTagResponse>() {

            @Override
            public void onNext(SetVehicleTagResponse setTagResponse) {
                // The session ended: handleNetworkError returns while pendingScannedTag is null,
                // and reportError ignores it while pendingVehicleId is null, so the listener hears
                // nothing.
                if (pendingScannedTag == null || pendingVehicleId == null) {
                    handleNetworkError(null);
                    return;
                }

                // A successful restore still fails the session, because the new tag was not
                // activated.
                if (restoringPrevTag) {
                    CLog.i(LOG_TAG, "Successfully restored prev tag: " + setTagResponse.tagMacAddress);
                    reportError(VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
                    return;
                }

                if (pendingScannedTag.isNewInactiveUUID) {
                    // write the instructions to the tag
                    try {
                        // Each instruction's "data" entry is Base64 without line wrapping; the
                        // decoded bytes are written in list order with authenticated writes,
                        // stopping at the first failure.
                        for (Map<String, String> command : setTagResponse.instructions) {
                            byte[] bytes = Base64.decode(command.get("data"), Base64.NO_WRAP);

                            if (!tagAccess.write(writeCharacteristic, bytes, TagSynchronousAccess.WriteMode.Authenticated)) {
                                reportError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, such as a null instruction list or malformed Base64, is
                        // reported as a write failure.
                        reportError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                        return;
                    }

                    // check the result a second later
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delay runs on the main looper, then the check runs on its own
                            // thread so authorization and the activation query stay off the main
                            // thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    checkAuthorizeComplete();
                                }
                            }).start();
                        }
                    }, 1000);
                } else {
                    // Active tags need no writes, so a successful response completes the link
                    // directly.
                    completeLinking();
                }
            }


            @Override
            public void onError(Throwable e) {
                if (pendingScannedTag == null || pendingVehicleId == null) {
                    handleNetworkError(null);
                    return;
                }

                // A failed restore is reported with the same error as a successful one; only the
                // log differs.
                if (restoringPrevTag) {
                    CLog.i(LOG_TAG, "Probably failed to restore old tag: " + prevLinkMacAddress);
                    reportError(VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
                } else {
                    handleNetworkError(e);
                }
            }


            @Override
            public void onComplete() {
            }


            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * Completes the linking if the tag was activated, otherwise restores the previously linked tag.
     */
    private void checkAuthorizeComplete() {
        CLog.i(LOG_TAG, "in checkAuthorizeComplete...");
        // Fields are copied to locals first, so finishLinkingTag clearing them during the slow
        // checks below cannot null them mid-way.
        TagAuthorizer authorizer = tagAuthorizer;
        TagSynchronousAccess access = tagAccess;
        // linking was stopped
        if (authorizer == null || access == null) {
            return;
        }
        // The authorize result is only logged; whether linking completes depends solely on
        // isTagActivated.
        if (authorizer.authorize() == TagAuthorizer.AuthorizeResult.SUCCESS) {
            CLog.i(LOG_TAG, "Successfully authorized newly linked tag");
        } else {
            CLog.w(LOG_TAG, "Failed to authorize newly linked tag");
        }

        if (access.isTagActivated()) {
            CLog.i(LOG_TAG, "Tag is successfully activated");
            completeLinking();
        } else {
            CLog.i(LOG_TAG, "Tag was not successfully activated. Restoring old tag: " + prevLinkMacAddress);
            // restorePrevTag sends a second link request, whose outcome linkVehicleToTag reports
            // as ERROR_ACTIVATION_COMMANDS_FAILED.
            restorePrevTag();
        }
    }

    private void completeLinking() {
        // Off the main looper the callback is posted and the fields are checked again when it
        // runs, since finishLinkingTag may clear them in between.
        if (pendingScannedTag != null && pendingVehicleId != null && listener != null) {
            CLog.i(LOG_TAG, String.format("Sending onTagLinkingComplete for tag %s with vehicle=%s",
                    pendingScannedTag,
                    String.valueOf(pendingVehicleId)));

            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
            } else {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (pendingScannedTag != null && pendingVehicleId != null && listener != null) {
                            listener.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
                        }
                    }
                });
            }
        }

        // The vehicle list is refreshed even when no listener was notified.
        syncVehicles();
    }

    /*
     * Reads the challenge from the connected tag and sends it to the backend
     * together with the link request.
     */
    private void readChallengeAndLink() {
        // Reached when finishLinkingTag ran before this thread started; markRejected only logs for
        // a null MAC, and reportError finds no session to notify.
        if (pendingScannedTag == null) {
            markRejected(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED, null);
            reportError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);

            return;
        }

        CLog.i(LOG_TAG, "In readChallengeAndSetVehicleTag...");
        byte challengeBytes [];

        try {
            // A null challenge and a thrown exception are rejected with different reasons but
            // report the same ERROR_READ_FROM_TAG_FAILED.
            challengeBytes = this.tagAuthorizer.readChallenge();
            if (challengeBytes == null) {
                CLog.i(LOG_TAG, "Failed to read challenge");

                markRejected(TAG_REASON_FOR_REJECTION.FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG, pendingScannedTag.mac);
                reportError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }
        } catch (Exception e) {
            CLog.e(LOG_TAG, e.getMessage(), e);

            markRejected(TAG_REASON_FOR_REJECTION.ERROR_RECEIVING_CHALLENGE_FROM_TAG, pendingScannedTag.mac);
            reportError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }

        CLog.i(LOG_TAG, "Got challenge from " + pendingScannedTag.mac);

        // The challenge travels as Base64 without line breaks, next to the vehicle id and tag MAC.
        String challengeString = Base64.encodeToString(challengeBytes, Base64.NO_WRAP);
        SetVehicleTagRequest request = new SetVehicleTagRequest(pendingVehicleId, pendingScannedTag.mac, challengeString);

        linkVehicleToTag(request);
    }

    private void restorePrevTag() {
        // A null previous MAC is only logged; the request below is sent with it anyway.
        if (prevLinkMacAddress == null) {
            CLog.i(LOG_TAG, "prevLinkMacAddress is null. Either this tag was not previously linked, or the previous tag has been lost");
        }
        // Set before the request so both response paths in linkVehicleToTag take the restore
        // branch.
        restoringPrevTag = true;
        SetVehicleTagRequest request = new SetVehicleTagRequest(pendingVehicleId,
                prevLinkMacAddress,
                null);
        linkVehicleToTag(request);

    }

    private void connectToTag() {
        CLog.i(LOG_TAG, "Trying to connect to found tag " + pendingScannedTag.mac);

        // With autoConnect true, connectGatt waits for the tag to become available instead of
        // failing at once; ConnectionStateHandler then drives service discovery.
        connectionStateHandler = new ConnectionStateHandler();
        bluetoothGatt = pendingScannedTag.device.connectGatt(null,
                true,                  // auto connect
                connectionStateHandler);

        // tagAccess is created after connectGatt returns, which is why the read and write
        // callbacks check it for null.
        tagAccess = new TagSynchronousAccess();

        tagAccess.init(pendingScannedTag.mac, bluetoothGatt);
    }

    /**
     * Does the main scanning work.
     * Only called from BeginLinkingTag, so only active when a vehicle is being linked
     */
    private boolean startScanning() {
        // Each configured company id becomes a 16-byte UUID that LeScanCallback compares with the
        // scanned record; the builder only shapes the log line, ": " before the first entry and ",
        // " before the rest.
        StringBuilder tagCompanyIdLogBuilder = new StringBuilder();
        this.companyUuids = new ArrayList<>();

        final List<Short> tagCompanyIdOverrides = this.configuration.getTagCompanyIds();

        if (tagCompanyIdOverrides != null) {
            for (Short id : tagCompanyIdOverrides) {
                byte[] uuid = TagUtils.getCompanyUuid(id);
                this.companyUuids.add(uuid);

                if (tagCompanyIdLogBuilder.length() > 0) {
                    tagCompanyIdLogBuilder.append(", tag_company_id=" + id + " uuid=" + StringUtils.getHex(uuid));
                } else {
                    tagCompanyIdLogBuilder.append(": tag_company_id=" + id + " uuid=" + StringUtils.getHex(uuid));
                }
            }
        }

        CLog.i(LOG_TAG, "startScanning" + tagCompanyIdLogBuilder.toString());

        // When the app check in TagUtils passes, the DI_UUID constant is accepted as a company
        // UUID too.
        if (TagUtils.isDiscoveryInsureApp(context)) {
            companyUuids.add(TagConstants.DI_UUID);
        }

        // A fresh candidate list and start time restart the RSSI threshold schedule in
        // evaluateScanResults.
        scannedTags = new ScannedTags();
        scanStartTimeMs = System.currentTimeMillis();
        scanCallback = new LeScanCallback();

        bluetoothAdapter = TagUtils.getAdapter(context);
        // With no adapter nothing scans and the scan failure is reported; beginLinkingTag ignores
        // this result.
        if (bluetoothAdapter == null) {
            reportScanFailure();
            return false;
        }

        // An existing tag connection is asked to disconnect, and DutyCycleTask adds 5 seconds to
        // its scan window in this case.
        boolean tagWasAlreadyConnected = TagController.isConnected();
        if (tagWasAlreadyConnected) {
            CLog.w(LOG_TAG, "Disconnected immediately before scanning for tags");
            tagController.requestDisconnect();
        }

        // Scanning runs on this thread, so startScanning returns at once.
        dutyCycleThread = new Thread(new DutyCycleTask(tagWasAlreadyConnected));
        dutyCycleThread.start();
        return true;
    }

    /**
     * Stops the Bluetooth scanning thread
     */
    private void stopTagScan() {
        CLog.i(LOG_TAG, "stopTagScan");

        // The interrupt wakes the duty cycle thread from its sleep, and its catch block stops the
        // scan with the adapter and callback it captured.
        if (dutyCycleThread != null) {
            dutyCycleThread.interrupt();
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }

        // With scannedTags null, late scan results are rejected in handleScannedTag; clearing
        // scanMetaData drops every per-MAC record, so later mark calls only log.
        scanCallback = null;
        scannedTags = null;

        scanMetaData.clear();
    }

    private void reportScanFailure() {
        // Silent when no session is active; with a target MAC the failure means that tag was not
        // seen, otherwise no usable tag was.
        if (pendingVehicleId == null) {
            return;
        }

        if (targetMacAddress == null) {
            reportError(VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
        } else {
            reportError(VehicleTagLinkingError.SCANNING_ERROR_TAG_NOT_FOUND);
        }
    }

    /**
     * Reasons for which a scanned tag is rejected for linking
     */
    public enum TAG_REASON_FOR_REJECTION {
        UNKNOWN_TAG,
        SCANNING_WAS_STOPPED,
        TAG_LINKING_WAS_STOPPED,
        LOCAL_TAG_SCAN_TIMEOUT,
        GLOBAL_SCAN_TIMEOUT,
        ANOTHER_TAG_FOUND_WITH_STRONGER_SIGNAL,
        INSUFFICIENT_SIGNAL_STRENGTH,
        SERVER_REJECTION_ALREADY_LINKED,
        SERVER_REJECTION_UNKNOWN_ERROR,
        CANNOT_FIND_TAG_SERVICES,
        FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG,
        ERROR_RECEIVING_CHALLENGE_FROM_TAG,
        ERROR_REACHING_BACKEND,
        /**
         * NONE is the initial reason of every new TagScanMetaData, meaning not rejected so far.
         */
        NONE
    }

    /**
     * Reasons for which a scanned tag is selected for linking
     */
    public enum TAG_REASON_FOR_LINKING {
        EXCEEDS_REQUIRED_SIGNAL_STRENGTH,
        SERVER_VALIDATES_TAG_CAN_BE_LINKED,
        /**
         * NONE is the initial value, meaning not selected so far.
         */
        NONE
    }

    /**
     * What a scan found out about a tag, and why it was selected or rejected for linking
     */
    public static class TagScanMetaData {

        /**
         * Expected non-null, since equals and hashCode call methods on it; the only caller passes
         * the lowercased device address.
         */
        private String macAddress = null;
        private boolean tagActivated = false;
        private boolean ixviriaGenericTag = false;
        private boolean linkmeBeacon = false;
        private TAG_REASON_FOR_LINKING linkingReason = TAG_REASON_FOR_LINKING.NONE;
        private boolean tagMatchesCompany = false;
        private boolean svrTag = false;
        private TAG_REASON_FOR_REJECTION rejectionReason = TAG_REASON_FOR_REJECTION.NONE;

        private TagScanMetaData(String macAddress) {
            this.macAddress = macAddress;
        }

        /**
         * To String method used for a human readable text version of the scan meta data object
         */
        @Override
        public String toString() {
            // Positional specifiers tie each placeholder to the argument order below rather than
            // to the field order.
            String template = "{scanned_mac_address=%1$s, " +
                    "tag_is_activated=%2$s, " +
                    "is_ixviria_generic_tag=%3$s, " +
                    "is_linkme_beacon=%4$s, " +
                    "tag_matches_company=%5$s, " +
                    "is_svr_tag=%6$s, " +
                    "reason_rejected=%7$s, " +
                    "reason_for_linking=%8$s}";

            return String.format(template, macAddress, tagActivated, ixviriaGenericTag,
                    linkmeBeacon, tagMatchesCompany, svrTag, rejectionReason.name(),
                    linkingReason.name());
        }

        /**
         * The sole way to create an entry, because the constructor is private.
         */
        public static TagScanMetaData createScanMetaData(String macAddress) {
            return new TagScanMetaData(macAddress);
        }

        @Override
        public boolean equals(Object o) {
            // All eight fields take part, so recordScanState treats any change in a flag or reason
            // as a new state.
            if (this == o) {
                return true;
            }

            if (!(o instanceof TagScanMetaData)) {
                return false;
            }

            TagScanMetaData that = (TagScanMetaData) o;

            if (tagActivated != that.tagActivated) {
                return false;
            }
            if (ixviriaGenericTag != that.ixviriaGenericTag) {
                return false;
            }
            if (linkmeBeacon != that.linkmeBeacon) {
                return false;
            }
            if (tagMatchesCompany != that.tagMatchesCompany) {
                return false;
            }
            if (svrTag != that.svrTag) {
                return false;
            }
            if (!macAddress.equals(that.macAddress)) {
                return false;
            }
            if (linkingReason != that.linkingReason) {
                return false;
            }
            return rejectionReason == that.rejectionReason;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, combined with multiplier 31, so equal entries hash
            // alike.
            int result = macAddress.hashCode();
            result = 31 * result + (tagActivated ? 1 : 0);
            result = 31 * result + (ixviriaGenericTag ? 1 : 0);
            result = 31 * result + (linkmeBeacon ? 1 : 0);
            result = 31 * result + linkingReason.hashCode();
            result = 31 * result + (tagMatchesCompany ? 1 : 0);
            result = 31 * result + (svrTag ? 1 : 0);
            result = 31 * result + rejectionReason.hashCode();

            return result;
        }

        /**
         * The mark and set methods return this for chaining and are private, so only the enclosing
         * linker changes an entry.
         */
        private TagScanMetaData markLinkmeBeacon() {
            this.linkmeBeacon = true;
            return this;
        }

        private TagScanMetaData markTagMatchesCompanyInstance() {
            this.tagMatchesCompany = true;
            return this;
        }

        private TagScanMetaData markSvrTagInstance() {
            this.svrTag = true;
            return this;
        }

        private TagScanMetaData markTagActivatedInstance() {
            this.tagActivated = true;
            return this;
        }

        private TagScanMetaData markIxviriaGenericTag() {
            this.ixviriaGenericTag = true;
            return this;
        }

        private TagScanMetaData setRejectionReason(TAG_REASON_FOR_REJECTION reason_rejected) {
            this.rejectionReason = reason_rejected;
            return this;
        }

        private TagScanMetaData setLinkingReason(TAG_REASON_FOR_LINKING reason_linked) {
            this.linkingReason = reason_linked;
            return this;
        }

    }

    /*
     * Main handler for scan results
     */
    public class LeScanCallback implements BluetoothAdapter.LeScanCallback {
        /**
         * Synchronized on the callback object, not the linker, so it serializes scan results only;
         * evaluateScanResults takes the linker's lock itself.
         */
        @Override
        public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Lowercased so the MAC matches metadata keys, scan timeouts and a lowercase target
            // MAC.
            String macAddress = device.getAddress().toLowerCase(Locale.US);

            // A new entry per advertisement, so flags and reasons start from their defaults each
            // time.
            TagScanMetaData metaData = TagScanMetaData.createScanMetaData(macAddress);

            boolean matched = false;

            // inactive tag; any other UUID marks the tag as activated

            boolean isInactiveTag = true;
            // The record must hold at least 25 bytes: the checks read a 16-byte UUID from offset 9
            // and a flag byte at offset 24.
            for (int i = 0; i < 16; i++) {
                if (scanRecord[9 + i] != TagConstants.INACTIVATE_UUID[i]) {
                    isInactiveTag = false;
                    break;
                }
            }
            // An exact inactive-UUID match is accepted unmarked; every other record is marked
            // activated, even if no later check matches it.
            if (isInactiveTag) {
                matched = true;
            } else {
                metaData.markTagActivatedInstance();
            }

            // Ixviria generic tags
            if (!matched) {
                boolean isIxviriaGeneric = true;

                // Only UUID positions 3 to 14 are compared here, and the first UUID byte must also
                // be one of the three listed values.
                for (int i = 3; i < 15; i++) {
                    if (scanRecord[9 + i] != TagConstants.IXVIRIA_GENERIC_UUID[i]) {
                        isIxviriaGeneric = false;
                        break;
                    }
                }
                if (isIxviriaGeneric &&
                        scanRecord[9] != 52 &&
                        scanRecord[9] != 53 &&
                        scanRecord[9] != 54) {
                    isIxviriaGeneric = false;
                }
                if (isIxviriaGeneric) {
                    matched = true;
                    metaData.markIxviriaGenericTag();
                }
            }

            // SVR tags: byte 1 is fixed, every other byte matches the active, parked or inactive SVR UUID
            if (!matched) {
                boolean isSvrTag = true;

                // Positions 0 to 14 are checked, position 15 is not; each position may match any
                // of the three SVR constants independently, so a mix of them passes too.
                for (int i = 0; i < 16 - 1; i++) {
                    if (i == 1) {
                        if (scanRecord[9 + i] != (byte) 0xE3) {
                            isSvrTag = false;
                            break;
                        }
                    } else if (scanRecord[9 + i] != TagConstants.SVR_UUID_ACTIVE[i]
                            && scanRecord[9 + i] != TagConstants.SVR_UUID_PARKED[i]
                            && scanRecord[9 + i] != TagConstants.SVR_UUID_INACTIVE[i]) {
                        isSvrTag = false;
                        break;
                    }
                }
                if (isSvrTag) {
                    matched = true;
                    metaData.markSvrTagInstance();
                }
            }

            // LinkMe beacons
            if (!matched) {
                boolean linkmeConnectless = true;

                // No early exit: every one of the 16 comparisons is folded into the result.
                for (int i = 0; i < 16; i++) {
                    linkmeConnectless &= (scanRecord[9 + i] == TagConstants.LINKME_UUID[i]);
                }

                if (linkmeConnectless) {
                    matched = true;
                    metaData.markLinkmeBeacon();
                }
            }

            // Configured UUIDs are tried in order until one matches all 16 bytes; an empty list
            // skips this check.
            if (!matched && companyUuids.size() > 0) {
                // check the tag company id against the override list...
                for (int j = 0; j < companyUuids.size() && !matched; j++) {
                    byte[] suppliedUuid = companyUuids.get(j);
                    byte[] scannedCompanyUuid = new byte[TagConstants.IXVIRIA_GENERIC_UUID.length];

                    for (int i = 0; i < 16; i++) {
                        scannedCompanyUuid[i] = scanRecord[9 + i];
                    }

                    boolean uuidsMatch = true;
                    for (int i = 0; i < 16; i++) {
                        if (scanRecord[9 + i] != suppliedUuid[i]) {
                            uuidsMatch = false;
                            break;
                        }
                    }

                    if (uuidsMatch) {
                        matched = true;
                        metaData.markTagMatchesCompanyInstance();
                    }
                }
            }

            // Unmatched tags are recorded with UNKNOWN_TAG and go no further.
            if (!matched) {
                metaData.setRejectionReason(TAG_REASON_FOR_REJECTION.UNKNOWN_TAG);
            }

            // log the scan limitation reasons and switch to handling, if successful
            recordScanState(metaData);

            if (matched) {
                // (byte) 150 is -106 as a signed byte, so this tests for the raw value 0x96 at
                // offset 24; the result becomes isNewInactiveUUID, which later decides the
                // connect-and-activate path.
                boolean unlinkedV3Tag = scanRecord[24] == (byte) 150;
                handleScannedTag(macAddress, unlinkedV3Tag, device, rssi);
            }
        }
    }

    private void recordScanState(TagScanMetaData metaData) {
        // equals(null) is false, so a first sighting is stored and logged; since every sighting
        // brings fresh default reasons, a MAC marked rejected earlier is replaced and logged
        // again.
        TagScanMetaData exist = scanMetaData.get(metaData.macAddress);

        if (!metaData.equals(exist)) {
            CLog.i(LOG_TAG, "Initial tag scan state: " + metaData);
            scanMetaData.put(metaData.macAddress, metaData);
        }
    }

    // Scan meta-data for each scanned MAC address
    private final Map<String, TagScanMetaData> scanMetaData = new HashMap<String, TagScanMetaData>();

    private void handleScannedTag(String macAddress, boolean isNewInactiveUUID,
                                  BluetoothDevice device, int rssi) {
        // The tag is built and logged before the stopped check, so results arriving after scanning
        // stopped still appear in the log.
        ScannedTag scannedTag = new ScannedTag(macAddress, isNewInactiveUUID, device, rssi);
        CLog.i(LOG_TAG, "scannedTag=" + scannedTag);

        if (scannedTags == null) {
            markRejected(TAG_REASON_FOR_REJECTION.SCANNING_WAS_STOPPED,
                    macAddress);
            return;
        }

        // The tag is still within its scan timeout, ignore it
        if (this.isScanTimedOut(scannedTag.mac)) {
            markRejected(TAG_REASON_FOR_REJECTION.LOCAL_TAG_SCAN_TIMEOUT,
                    macAddress);
            return;
        }

        // Adding before evaluating guarantees the list holds at least this tag when a top tag is
        // picked.
        scannedTags.add(scannedTag);
        evaluateScanResults();
    }

    private synchronized void evaluateScanResults() {
        // Elapsed time is truncated to whole seconds: 1999 ms gives 1, 2000 ms gives 2.
        long tagScanDurationSec = (System.currentTimeMillis() - scanStartTimeMs) / 1000;
        // minimum RSSI for linking, slowly reduce the minimum over time
        long rssiThreshold = -55 - 5 * tagScanDurationSec;
        // Example: after 3 s the threshold is -70; after 6 s the formula gives -85, which is
        // raised to the floor of -82.
        if (rssiThreshold < -82) {
            rssiThreshold = -82;
        }

        // hard timeout, stop trying to find the tags as soon as possible
        if (tagScanDurationSec > 8) {
            // Tags are marked with the timeout reason before stopTagScan clears their records;
            // checkCompatLinking then tries a connected V2 tag or reports the failure.
            if (scannedTags != null && scannedTags.tags.size() > 0) {
                for (ScannedTag tag : scannedTags.tags) {
                    markRejected(TAG_REASON_FOR_REJECTION.GLOBAL_SCAN_TIMEOUT, tag.mac);
                }
            }

            stopTagScan();
            checkCompatLinking();

            return;
        }

        // No tag is chosen until tagScanDurationSec reaches 2, that is at least 2000 ms after
        // scanning started.
        if (tagScanDurationSec > 1 && scannedTags != null) {
            ScannedTag topTag = scannedTags.getHighestRssi();
            // A target MAC found in the list replaces the strongest tag; if absent, the strongest
            // tag fails the equals test below unless it is the target.
            if (targetMacAddress != null) {
                for (ScannedTag tag : scannedTags.tags) {
                    if (tag.mac.equals(targetMacAddress)) {
                        topTag = tag;
                        break;
                    }
                }
            }

            // With a target MAC the RSSI threshold is ignored, and the target is taken from the
            // scanned list when present. The target must be lowercase to match, because scanned
            // MACs are lowercased.
            if ((targetMacAddress == null && topTag.rssi >= rssiThreshold) ||
                    (topTag.mac.equals(targetMacAddress))) {

                // Scanning stops before the tag is stored so no later result can replace it;
                // stopTagScan also clears scanMetaData, so markSelected below only logs.
                stopTagScan();

                pendingScannedTag = topTag;
                markSelected(TAG_REASON_FOR_LINKING.EXCEEDS_REQUIRED_SIGNAL_STRENGTH, topTag.mac);

                checkTagLinkState(topTag);
            } else {

                // Every candidate is marked, and the next advertisement re-evaluates with a
                // threshold lowered by the longer elapsed time.
                for (ScannedTag tag : scannedTags.tags) {
                    markRejected(TAG_REASON_FOR_REJECTION.INSUFFICIENT_SIGNAL_STRENGTH, tag.mac);
                }

                CLog.i(LOG_TAG, "Rejected top tag with RSSI " +
                        Integer.toString(topTag.rssi) +
                        " searching for " +
                        Long.toString(rssiThreshold));
            }
        }
    }

    private synchronized void checkCompatLinking() {
        // only for V2 tags if flag is enabled and nothing else has come up
        if (pendingScannedTag != null || pendingVehicleId == null) {
            return;
        }
        // Compat linking stays on unless the preference is explicitly false.
        boolean enable = preferences.getBoolean("enable_v2_linking_compatibility_mode", true);
        if (enable) {
            CLog.i(LOG_TAG, "Looking for connected V2 tags for compat linking...");
            TagSummary ts = tagStatusManager.getConnectedTagSummary();
            if (ts != null && ts.hardwareVersion.major == 2) {
                String macAddress = ts.mac;
                // No BluetoothDevice and isNewInactiveUUID false, so checkTagLinkState takes the
                // active path straight to confirmation and never calls connectToTag.
                ScannedTag tag = new ScannedTag(macAddress, false, null, -10);
                // Without a target MAC any connected V2 tag will do, otherwise it must be the target
                if (targetMacAddress == null || macAddress.equals(targetMacAddress)) {
                    CLog.i(LOG_TAG, "Found connected V2 for compat linking: " + tag.toString());
                    pendingScannedTag = tag;
                    // Posted to the main looper rather than run here, where the caller may be the
                    // duty cycle thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkTagLinkState(tag);
                        }
                    });
                    return;
                }
            }
        }
        // Every other outcome reports no tags found, or the target tag not found.
        reportScanFailure();
    }

    // server verification step
    private void checkTagLinkState(ScannedTag tag) {
        // The request carries only this tag's MAC, and only the first entry of the response's tags
        // list is read.
        TagsLinkStateRequest tagsLinkStateRequest = new TagsLinkStateRequest(tag.mac);

        vehicleDb.getTagLinkState(tagsLinkStateRequest, new Observer<TagsLinkStateResponse>() {

            @Override
            public void onNext(TagsLinkStateResponse tagsLinkStateResponse) {
                // finishLinkingTag ran while the request was pending.
                if (pendingScannedTag == null) {
                    markRejected(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED, tag.mac);
                    return;
                }
                CLog.i(LOG_TAG, "onTagsLinkStateResponse " + tagsLinkStateResponse);

                if (tagsLinkStateResponse.tags.get(0).canLink) {
                    // These capabilities gate indicateLinkingTag and, for inactive tags, are
                    // passed to the listener after service discovery.
                    canBlink = tagsLinkStateResponse.tags.get(0).supportsBlink;
                    canBeep = tagsLinkStateResponse.tags.get(0).supportsBeep;
                    markSelected(TAG_REASON_FOR_LINKING.SERVER_VALIDATES_TAG_CAN_BE_LINKED, pendingScannedTag.mac);

                    // Inactive tags need a GATT session for the challenge and instruction writes;
                    // active ones do not.
                    if (pendingScannedTag.isNewInactiveUUID) {
                        // new inactive tag: connect to it first
                        connectToTag();
                    } else {
                        // active tag: ask for confirmation right away
                        sendLinkingConfirm(false, false);
                    }
                } else {
                    // Without canLink, isLinked separates a tag already in use from any other
                    // refusal.
                    if (tagsLinkStateResponse.tags.get(0).isLinked) {
                        markRejected(TAG_REASON_FOR_REJECTION.SERVER_REJECTION_ALREADY_LINKED,
                                tag.mac);
                        reportError(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                    } else {
                        markRejected(TAG_REASON_FOR_REJECTION.SERVER_REJECTION_UNKNOWN_ERROR,
                                tag.mac);
                        reportError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (pendingScannedTag == null) {
                    markRejected(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED,
                            tag.mac);
                    return;
                }

                // The tag's record was cleared by stopTagScan, so this mark only logs;
                // handleNetworkError maps the throwable to a listener error.
                markRejected(TAG_REASON_FOR_REJECTION.ERROR_REACHING_BACKEND, pendingScannedTag.mac);
                CLog.w(LOG_TAG, "onTagsLinkStateResponse " + e);
                handleNetworkError(e);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }


    private void reportError(final VehicleTagLinkingError tagLinkingError) {
        // No active session means nothing is reported.
        if (pendingVehicleId == null || listener == null) {
            return;
        }
        // Clearing confirmSent means finishing after an error does not put the tag on the scan
        // timeout list.
        confirmSent = false;

        // Off the main looper the report is posted, and the session is checked again when it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendLinkingFailed(tagLinkingError);
        } else {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (pendingVehicleId == null || listener == null) {
                        return;
                    }
                    sendLinkingFailed(tagLinkingError);

                }
            });
        }
    }

    // connection state

    public class ConnectionStateHandler extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // A connection starts service discovery; a disconnect is only logged and does not fail
            // the session.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(LOG_TAG, "Connected. Discovering services...");

                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                CLog.i(LOG_TAG, "Received GATT Disconnect for tag: " + gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read completions go to tagAccess.readNotify; nothing is forwarded before
            // connectToTag has created it.
            if (tagAccess != null) {
                tagAccess.readNotify(characteristic, status);
            }

            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write completions go to tagAccess.writeNotify with the characteristic and GATT
            // status.
            if (tagAccess != null) {
                tagAccess.writeNotify(characteristic, status);
            }

            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));

            // Without the service the tag is rejected and ERROR_READ_FROM_TAG_FAILED is reported;
            // the connection stays open until finishLinkingTag closes it.
            if (service == null) {
                CLog.e(LOG_TAG, "Cannot find tag service");

                markRejected(VehicleTagLinker.TAG_REASON_FOR_REJECTION.CANNOT_FIND_TAG_SERVICES, pendingScannedTag.mac);
                reportError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }

            // writeCharacteristic receives indication commands and activation instructions;
            // notifyCharacteristic goes to TagAuthorizer together with tagAccess for the challenge
            // and authorize steps.
            writeCharacteristic = service.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
            notifyCharacteristic = service.getCharacteristic(UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce"));
            tagAuthorizer = new TagAuthorizer(context, gatt.getDevice().getAddress(), notifyCharacteristic, tagAccess);

            CLog.i(LOG_TAG, "Finished service discovery");

            // Only now, with the characteristics and authorizer in place, is the inactive tag
            // offered for confirmation, with the capabilities from the server check.
            sendLinkingConfirm(canBeep, canBlink);
        }
    }

    // delegate notifications

    private void sendLinkingFailed(final VehicleTagLinkingError tagLinkingError) {
        if (pendingVehicleId == null || listener == null) {
            return;
        }

        CLog.i(LOG_TAG, "Sending onTagLinkingFailed with error " + tagLinkingError.toString());

        // Failures before a tag is chosen carry a null MAC.
        if (pendingScannedTag == null) {
            listener.onTagLinkingFailed(pendingVehicleId, null, tagLinkingError);
        } else {
            listener.onTagLinkingFailed(pendingVehicleId, pendingScannedTag.mac, tagLinkingError);
        }
    }

    private void sendLinkingConfirm(final boolean canBeep, final boolean canBlink) {
        if (listener != null && pendingScannedTag != null) {
            CLog.i(LOG_TAG, String.format("Sending onTagLinkingConfirm for tag %s with beep=%s, blink=%s",
                    pendingScannedTag,
                    String.valueOf(canBeep),
                    String.valueOf(canBlink)));

            // Set before dispatch; finishLinkingTag reads it, while confirmLinkingTag and
            // reportError clear it.
            confirmSent = true;

            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onTagLinkingConfirm(pendingScannedTag.mac, canBeep, canBlink);
            } else {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null && pendingScannedTag != null) {
                            listener.onTagLinkingConfirm(pendingScannedTag.mac, canBeep, canBlink);
                        }
                    }
                });
            }
        }
    }

    // macaddress TAG_REASON_FOR_REJECTION state markers
    // convenience methods with conditional rejection
    private void markSelected(TAG_REASON_FOR_LINKING reason, String mac) {
        // A missing record, as after stopTagScan cleared scanMetaData, is only logged; an
        // unchanged reason is neither stored nor logged again.
        TagScanMetaData metaData = scanMetaData.get(mac);

        if (metaData == null) {
            CLog.w(LOG_TAG, "Tag selected for linking: " + mac + " " + reason);
        } else if (metaData.linkingReason != reason) {
            metaData.setLinkingReason(reason);
            CLog.i(LOG_TAG, "Tag selected for linking: " + mac + " " + metaData);
        }
    }

    private void markRejected(TAG_REASON_FOR_REJECTION reason, String mac) {
        // Same rules as markSelected; a null MAC, as from readChallengeAndLink after linking
        // stopped, simply finds no record.
        TagScanMetaData metaData = scanMetaData.get(mac);

        if (metaData == null) {
            CLog.i(LOG_TAG, "(missing tag scan meta-data) Tag rejected for linking: " + mac + " " + reason);
        } else if (metaData.rejectionReason != reason) {
            metaData.setRejectionReason(reason);
            CLog.i(LOG_TAG, "Tag rejected for linking: " + mac + " " + metaData);
        }
    }

    private void handleNetworkError(Throwable throwable) {
        // linking was stopped
        if (pendingScannedTag == null) {
            return;
        }
        // A null throwable is reported as the network being unavailable.
        if (throwable == null) {
            CLog.i(LOG_TAG, "Failing with unreachable network");
            reportError(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
        } else {
            CLog.i(LOG_TAG, "Failing with network error " + throwable);
            // Backend errors are mapped by errorMessage text; example: "TAG_ALREADY_IN_USE"
            // becomes SERVER_ERROR_TAG_ALREADY_LINKED, and an unlisted message becomes
            // SERVER_ERROR_UNKNOWN.
            if (throwable instanceof AppServerResponseException) {
                AppServerResponseException ase = (AppServerResponseException) throwable;
                if (ase.errorMessage.equals("TAG_ALREADY_IN_USE")) {
                    reportError(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                } else if (ase.errorMessage.equals("UNKNOWN_TAG")) {
                    reportError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN_TAG);
                } else if (ase.errorMessage.equals("NETWORK_ERROR")) {
                    reportError(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
                } else {
                    CLog.w(LOG_TAG, "Unhandled error message " + ase.errorMessage);
                    reportError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                }
            } else {
                reportError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
            }
        }
    }

    // service helpers

    private void syncVehicles() {
        // The refreshed list is only logged; a failure is logged and does not affect the completed
        // link.
        vehicleDb.getVehicles(new Observer<Vehicles>() {

            @Override
            public void onNext(Vehicles vehicles) {
                CLog.i(LOG_TAG, "Synced vehicles from backend upon linking tag with vehicles " + vehicles.toString());
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(LOG_TAG, "Unable to sync vehicles from backend upon linking tag ", e);
            }

            @Override
            public void onComplete() {

            }
            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    // duty cycle thread

    /**
     * Handles the duty cycle task for the tag linker
     */
    public class DutyCycleTask implements Runnable {
        /**
         * True when a tag connection existed as scanning started.
         */
        public final boolean connected;


        public DutyCycleTask(boolean connected) {
            this.connected = connected;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("BluetoothDutyCycleThread");

            // scan 5 seconds longer if a tag was connected when scanning started
            long tagActivationScanningTimeoutMs = InternalConfiguration.get(context)
                    .getTagActivationScanningTimeoutSec() * 1000L +
                    (this.connected ? 5000L : 0L);

            // Example: a configured 10 s gives 10000 ms, or 15000 ms when connected is true; the
            // 1000L factor keeps the product in long arithmetic.
            CLog.di(LOG_TAG, "BluetoothDutyCycleTask", "tagActivationScanningTimeoutMs=" + tagActivationScanningTimeoutMs);

            // Captured locally because stopTagScan nulls scanCallback, and the catch block still
            // needs both to stop the scan.
            final BluetoothAdapter adapter = bluetoothAdapter;
            final LeScanCallback callback = scanCallback;
            try {
                while (!Thread.interrupted()) {

                    CLog.i(LOG_TAG, "BluetoothDutyCycleThread on");
                    adapter.startLeScan(callback);
                    // An interrupt from stopTagScan, including via finishLinkingTag, during this
                    // sleep jumps to the catch block.
                    Thread.sleep(tagActivationScanningTimeoutMs);
                    CLog.i(LOG_TAG, "BluetoothDutyCycleThread off");
                    // This nulls scannedTags, so results arriving afterwards are rejected as
                    // SCANNING_WAS_STOPPED.
                    stopTagScan();

                    // No tag found by this scan: try a connected V2 tag, else report the failure
                    if (pendingScannedTag == null) {
                        checkCompatLinking();
                    }
                }
            } catch (InterruptedException e) {
                CLog.i(LOG_TAG, "BluetoothDutyCycleThread " + e.getMessage());
                adapter.stopLeScan(callback);
            }
        }
    }

    // construction

    /**
     * Creates a new VTL
     */
    public VehicleTagLinker(Context context) {
        // Each dependency comes from its accessor for the given context.
        this(context, Sp.get(context), AppConfiguration.getConfiguration(context), VehicleDb.get(context),
                TagStatusManager.get(context), TagController.get(context), BtScanBootstraper.get(context));
    }

    /**
     * Creates a new VTL with the given dependencies
     */
    public VehicleTagLinker(Context context, SharedPreferences preferences, Configuration configuration,
                            VehicleDb vehicleDb, TagStatusManager tagStatusManager,
                            TagController tagController, BtScanBootstraper bootstrapper) {
        this.context = context;
        // Bound to the main looper; every listener callback posted by this class goes through it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.configuration = configuration;
        this.vehicleDb = vehicleDb;
        restoringPrevTag = false;
        // scanTimeouts lives as long as the linker, so timeouts carry over between sessions on the
        // same instance.
        scanTimeouts = new HashMap<>();
        this.preferences = preferences;
        this.tagStatusManager = tagStatusManager;
        this.tagController = tagController;
        this.scanBootstrapper = bootstrapper;
    }
}
