package com.talvario.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.internal.types.TagScannerCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Scanner to find CMT tags.
 * <p>
 * It scans continuously while startTagScan() has been called, but some measures have been implemented
 * to avoid being a bad citizen:
 * <ul>
 *      <li>Polite scanning with a duty cycle</li>
 *      <li>Only reports a given tag once</li>
 * </ul>
 * </p>
 */
public class TagScanner extends BtScanner {

    /**
     * Lower-cased tag MAC addresses already reported; each is reported once until reset().
     */
    private static final String TAG = "TagScanner";

    private final TagScannerCallback callback;
    private final TagStatusManager statusManager;
    private final BluetoothAdapter adapter;
    private final Context context;
    private final Handler handler;
    private final Thread dutyCycleThread;
    private final TagLeScanCallback scanCallback;
    private final List<byte[]> tagUuids;
    private final boolean useGenericUuid;

    /**
     * The ones we've seen.
     */
    private final Set<String> seenTags = new HashSet<String>();

    /**
     * The last advertisement heard from each reported tag, handed on with it.
     */
    private final Map<String, byte[]> scanRecords = Collections.synchronizedMap(new HashMap<String, byte[]>());

    /**
     * Duty cycle runnable.
     */
    public class DutyCycleRunnable implements Runnable {
        @Override
        public void run() {

            try {
                // Thread.interrupted() clears the flag. The loop also ends when an interrupt lands
                // in a sleep. Each cycle is 14 s on and 1 s off, 15 s in all.
                while (!Thread.interrupted()) {
                    // Reports the connected tag each cycle even when it is not heard in the scan;
                    // seenTags keeps this to one report.
                    checkConnectedTag();
                    setScanning(true);

                    // scan for 14 seconds, then pause for 1 second
                    Thread.sleep(14000L);

                    setScanning(false);
                    Thread.sleep(1000L);
                }
            } catch (InterruptedException ie) {
                setScanning(false);
            }
        }
    }

    public class TagLeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            boolean match = false;
            for (byte[] uuid : tagUuids) {
                match = true;
                // Compares the 16 scan record bytes at offsets 9 to 24 with each UUID in turn; the
                // first full match ends the search.
                for (int i = 0; i < 16; ++i)
                    if (scanRecord[i + 9] != uuid[i]) {
                        match = false;
                        break;
                    }
                if (match) break;
            }

            // Relaxed check against the generic UUID. With the skip below, i runs 0, 3, 4, ...,
            // 15, so record bytes 10 and 11 may differ.
            if (!match && useGenericUuid) {
                match = true;
                for (int i = 0; i < 16; ++i) {
                    if (scanRecord[i + 9] != TagConstants.IXVIRIA_GENERIC_UUID[i]) {
                        match = false;
                        break;
                    }
                    // all bytes except bytes 1 and 2 need to match
                    if (i == 0) i += 2;
                }
            }

            if (match) {
                // Lower-cased so one tag always maps to the same key in seenTags.
                String tagMacAddress = device.getAddress().toLowerCase(Locale.US);
                scanRecords.put(tagMacAddress, scanRecord);
                notifyTagFound(tagMacAddress);
            }
        }
    }

    public TagScanner(Context context, List<byte[]> tagUuids, TagScannerCallback callback) {
        this.context = context;
        this.callback = callback;
        this.statusManager = TagStatusManager.get(context);
        scanCallback = new TagLeScanCallback();

        dutyCycleThread = new Thread(new DutyCycleRunnable(), "BluetoothDutyCycleThread");
        // Binds to the Looper of the constructing thread, which must have one; handleTag runs on
        // that thread.
        handler = new Handler();

        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // A null or empty list falls back to both built-in UUIDs, with relaxed generic matching.
        if (tagUuids == null || tagUuids.size() == 0) {
            this.tagUuids = new ArrayList<>();
            this.tagUuids.add(TagConstants.IXVIRIA_GENERIC_UUID);
            this.tagUuids.add(TagConstants.LINKME_UUID);
            useGenericUuid = true;
        } else {
            // Kept by reference, so later changes to the caller's list change what matches.
            this.tagUuids = tagUuids;
            boolean match = false;
            for (byte[] uuid : tagUuids) {
                // Arrays.equals compares contents; the same UUID in a different array still turns
                // on relaxed matching.
                if (Arrays.equals(uuid, TagConstants.IXVIRIA_GENERIC_UUID)) {
                    match = true;
                    break;
                }
            }
            useGenericUuid = match;
        }
    }

    /**
     * The scanner BtScanBootstraper runs: it scans for the configured tag UUIDs and hands each tag
     * it finds, with its advertisement, to the tag controller.
     */
    public static TagScanner create(CoreEnv env, final BluetoothScanConfig config, BtScanBootstraper bootstraper) {
        final Context context = env.getContext();
        final TagScanner[] scanner = new TagScanner[1];
        scanner[0] = new TagScanner(context, TagController.buildScanUuids(context, TAG), new TagScannerCallback() {
            @Override
            public void handleTag(String tagMacAddress) {
                byte[] scanRecord = scanner[0].scanRecords.get(tagMacAddress);
                config.getTagController().handleTag(new BeaconTag(tagMacAddress, scanRecord,
                        BeaconTag.getManufacturerData(scanRecord), 0));
            }
        });
        return scanner[0];
    }

    @Override
    public synchronized void start(int count) {
        // The duty cycle thread can run only once; after a stop the scanner stays stopped.
        if (dutyCycleThread.getState() == Thread.State.NEW) {
            startTagScan();
        }
    }

    @Override
    public synchronized void stop(int count, boolean forceReset) {
        if (dutyCycleThread.isAlive()) {
            stopTagScan();
        }
        if (forceReset) {
            reset();
        }
    }

    /**
     * Resets the status on the seen tags.
     */
    public synchronized void reset() {
        seenTags.clear();
    }

    /**
     * Starts scanning.
     */
    public synchronized void startTagScan() {
        CLog.i(TAG, "startTagScan");
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        dutyCycleThread.start();
    }

    /**
     * Stops scanning.
     */
    public synchronized void stopTagScan() {
        CLog.i(TAG, "stopTagScan");
        dutyCycleThread.interrupt();
        // An interrupt during the 14 s sleep ends the loop while the scan is still running, so it
        // is stopped here.
        setScanning(false);
    }

    @SuppressLint("MissingPermission")
    private void setScanning(boolean start) {
        // OS permission may be revoked at any time
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) ==
                PackageManager.PERMISSION_GRANTED) {
            // Without the permission, both start and stop are skipped.
            if (start)
                adapter.startLeScan(scanCallback);
            else
                adapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Reports the tag we are already connected to, if any.
     */
    private void checkConnectedTag() {
        String mac = statusManager.getConnectedTagMacAddress();
        if (mac != null) {
            CLog.i(TAG, "Connected to " + mac);
            notifyTagFound(mac);
        }
    }

    private void notifyTagFound(String tagMacAddress) {
        // Checks and adds under one lock, so a tag found by both the scan callback and the duty
        // cycle thread is reported once.
        synchronized (this) {
            if (seenTags.contains(tagMacAddress)) return;
            seenTags.add(tagMacAddress);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleTag(tagMacAddress);
            }
        });
    }
}
