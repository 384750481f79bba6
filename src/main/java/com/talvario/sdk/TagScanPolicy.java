package com.talvario.sdk;

import com.talvario.sdk.types.DriveDetectorType;

/**
 * Whether trips are the tag's to start and stop: with a tag detector, phone-only starts and stops
 * are left to the tag.
 */
public class TagScanPolicy {

    private static TagScanPolicy instance;

    private final CoreEnv env;
    private final BluetoothScanConfig bluetoothScanConfig;

    private TagScanPolicy(CoreEnv env, BluetoothScanConfig bluetoothScanConfig) {
        this.env = env;
        this.bluetoothScanConfig = bluetoothScanConfig;
    }

    public static synchronized TagScanPolicy get(CoreEnv env, BluetoothScanConfig bluetoothScanConfig) {
        if (instance == null) {
            instance = new TagScanPolicy(env, bluetoothScanConfig);
        }
        return instance;
    }

    public boolean isTagDetector() {
        DriveDetectorType detector = env.getConfiguration().getActiveDriveDetector();
        return detector == DriveDetectorType.TAG || detector == DriveDetectorType.EXTERNAL_WITH_TAG;
    }
}
