package com.talvario.sdk.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.TagConstants;

/**
 * Bluetooth and tag UUID helpers.
 */
public class TagUtils {
    private static final int UUID_OFFSET = 9;

    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * The device's Bluetooth adapter, or null when it has none.
     */
    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = getManager(context);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBtEnabled(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Bluetooth is on and the app holds the permission an LE scan needs on this Android version.
     */
    public static boolean canBtScan(Context context) {
        if (!isBtEnabled(context)) {
            return false;
        }
        String permission = Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean useBt5Apis() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * The generic UUID carrying the company id in bytes 1 and 2.
     */
    public static byte[] getCompanyUuid(short companyId) {
        byte[] uuid = TagConstants.IXVIRIA_GENERIC_UUID.clone();
        uuid[1] = (byte) (companyId >> 8);
        uuid[2] = (byte) companyId;
        return uuid;
    }

    /**
     * The company id of a generic tag's scan record, or 0 when the record is not a generic tag's.
     */
    public static short getCompanyId(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < UUID_OFFSET + 16) {
            return 0;
        }
        for (int i = 3; i < 15; i++) {
            if (scanRecord[UUID_OFFSET + i] != TagConstants.IXVIRIA_GENERIC_UUID[i]) {
                return 0;
            }
        }
        return (short) (((scanRecord[UUID_OFFSET + 1] & 0xff) << 8) | (scanRecord[UUID_OFFSET + 2] & 0xff));
    }

    /**
     * The iBeacon manufacturer data (type 0x02, length 0x15, then the UUID) that a scan filter
     * matches for the UUID.
     */
    public static byte[] getManufactureData(byte[] uuid) {
        byte[] data = new byte[2 + uuid.length];
        data[0] = 0x02;
        data[1] = 0x15;
        System.arraycopy(uuid, 0, data, 2, uuid.length);
        return data;
    }

    /**
     * Whether this is the DiscoveryInsure build, whose tags advertise TagConstants.DI_UUID too.
     */
    public static boolean isDiscoveryInsureApp(Context context) {
        return context.getPackageName().contains("discovery");
    }
}
