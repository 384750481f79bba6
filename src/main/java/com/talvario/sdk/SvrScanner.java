/*
 * Runs a Bluetooth LE scan and filters advertisements by the SVR UUID bytes. Each matching beacon
 * goes to SvrTagHandler as a BeaconTag with its lowercased MAC and raw record. start and stop are
 * synchronized and share the scanning flag, so repeated starts don't register the callback twice.
 * A forced stop or reset clears SvrTagHandler's state.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Locale;

/**
 * Scans for SVR (stolen vehicle recovery) beacons and hands each one heard to SvrTagHandler, which
 * raises at most one alert per beacon per suppression period.
 */
public class SvrScanner extends BtScanner {
    private static final String TAG = "SvrScanner";

    private final Context context;
    private final BluetoothScanConfig config;
    private boolean scanning = false;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Non-SVR advertisements are dropped before any allocation or handler lookup.
            if (!isSvrBeacon(scanRecord)) {
                return;
            }
            // Locale.US keeps the lowercasing the same on every device locale, so one beacon
            // always gives the same address string.
            String mac = device.getAddress().toLowerCase(Locale.US);
            SvrTagHandler.getInstance(context).handleTag(new BeaconTag(mac, scanRecord,
                    BeaconTag.getManufacturerData(scanRecord), 0));
        }
    };

    private SvrScanner(Context context, BluetoothScanConfig config) {
        this.context = context;
        this.config = config;
    }

    public static SvrScanner create(CoreEnv env, BluetoothScanConfig config, BtScanBootstraper bootstraper) {
        return new SvrScanner(env.getContext(), config);
    }

    /**
     * Bytes 9 to 23 of the advertisement match one of the SVR UUIDs (active, parked or inactive),
     * as VehicleTagLinker also checks them.
     */
    static boolean isSvrBeacon(byte[] scanRecord) {
        // A null or short record is rejected before the byte loop indexes into it.
        if (scanRecord == null || scanRecord.length < 25) {
            return false;
        }
        // Each of the 15 positions is compared on its own. A byte passes if it equals the byte at
        // that position in any of the three UUIDs, and a byte that matches none rejects the
        // record.
        for (int i = 0; i < 15; i++) {
            byte b = scanRecord[9 + i];
            if (b != TagConstants.SVR_UUID_ACTIVE[i] && b != TagConstants.SVR_UUID_PARKED[i]
                    && b != TagConstants.SVR_UUID_INACTIVE[i]) {
                return false;
            }
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void start(int count) {
        BluetoothAdapter adapter = config.getBluetoothAdapter();
        // With no adapter or no admin permission the scan is not started and scanning stays false.
        if (scanning || adapter == null || !config.hasBluetoothAdminPermission()) {
            return;
        }
        CLog.i(TAG, "start " + count);
        // scanning takes the result of startLeScan, so after a failed start the next start tries
        // again.
        scanning = adapter.startLeScan(scanCallback);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void stop(int count, boolean forceReset) {
        BluetoothAdapter adapter = config.getBluetoothAdapter();
        if (scanning && adapter != null && config.hasBluetoothAdminPermission()) {
            CLog.i(TAG, "stop " + count);
            adapter.stopLeScan(scanCallback);
        }
        // The flag is cleared even when stopLeScan could not be called, so the next start is not
        // blocked.
        scanning = false;
        if (forceReset) {
            reset();
        }
    }

    @Override
    public void reset() {
        SvrTagHandler.getInstance(context).clear();
    }
}
