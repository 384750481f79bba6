/*
 * Shows a barcode scanning screen by inflating a layout that holds a DecoratedBarcodeView and
 * handing that view to a ZXing CaptureManager. The manager reads its options from the launching
 * intent and starts decoding. Each lifecycle callback forwards to that manager after the
 * superclass call, so the camera follows the activity's resume, pause, destroy and state saving.
 */
package com.talvario.ixviria.ui;

import android.app.Activity;
import android.os.Bundle;

import com.talvario.ixviria.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

// Handles the actual barcode scanner front end logic.
public class CustomScannerActivity extends Activity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_scanner);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);

        capture = new CaptureManager(this, barcodeScannerView);
        // The manager reads its settings from the intent and any saved state, so this call must
        // come before decode().
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Turns off the manager's own dialog for a missing camera permission, so the message
        // argument is not shown.
        capture.setShowMissingCameraPermissionDialog(false, "");
        capture.decode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        capture.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        capture.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }


}
