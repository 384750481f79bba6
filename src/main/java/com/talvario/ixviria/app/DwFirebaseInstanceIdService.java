package com.talvario.ixviria.app;

import com.talvario.sdk.CLog;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives a new Firebase registration token. The token is kept under FIREBASE_TOKEN in AppPrefs,
 * where DwApp.setFirebaseId looks first, and handed to the device settings so the server can send
 * push messages to this device.
 */
public class DwFirebaseInstanceIdService extends FirebaseMessagingService {
    public static final String TAG = "DwFirebaseInstanceIdService";

    @Override
    public void onNewToken(String token) {
        CLog.i(TAG, "onNewToken");
        AppPrefs.get(this).edit().putString("FIREBASE_TOKEN", token).apply();
        ((DwApplication) getApplication()).getModel().getDeviceSettingsManager().setFirebaseId(token);
    }
}
