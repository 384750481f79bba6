package com.talvario.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;

/**
 * What BtScanBootstraper asks about the phone's Bluetooth and the parts it drives: the adapter and
 * its permissions, the stillness detector, the tag controller and the SVR scan.
 */
public class BluetoothScanConfig {
    private final Context context;

    public BluetoothScanConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return TagUtils.getAdapter(context);
    }

    public boolean hasBluetoothAdminPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Bluetooth is on and the app may scan.
     */
    public boolean isBluetoothScanAllowed() {
        return TagUtils.canBtScan(context);
    }

    public StillnessDetector getDetector() {
        return StillnessDetector.get(context);
    }

    public TagController getTagController() {
        return TagController.get(context);
    }

    public BtScanner getSvrHelper() {
        return BtScanBootstraper.get(context).getSvrScannerInstance();
    }

    /**
     * Stopping a scan also forgets the tags it reported, so they are reported again on the next
     * scan (the "bt_scan_force_reset" setting).
     */
    public boolean shouldForceReset() {
        return Sp.getBooleanPreference(Sp.get(context), "bt_scan_force_reset", false);
    }
}
