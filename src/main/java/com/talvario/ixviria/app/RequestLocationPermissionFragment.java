/*
 * Asks for location permissions during onboarding and moves on to the Bluetooth step once they are
 * held. The continue button chooses between a runtime request with code 200 and opening the app
 * details settings screen with code 1223. That choice depends on the Android version, on whether
 * the system still reports a rationale, and on isPermissionRequested. Results come back through
 * onRequestPermissionsResult for code 200 and onActivityResult for code 1223. onResume re-checks
 * the grants, so a user who already holds them passes straight through. When the
 * show_bluetooth_warning resource is false, the button skips every request and goes directly to
 * the Bluetooth step.
 */
package com.talvario.ixviria.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;

import app.listeners.LocationPermissionClickListener;
import app.listeners.SettingsOpenClickListener;

public class RequestLocationPermissionFragment extends DwFragment {

    public static final String TAG = "RequestLocationPermissionFragment";
    /**
     * Guards displayAppSettings so a second call does not stack another dialog; the cancel
     * listener there clears it.
     */
    private boolean isDialogVisible = false;
    /**
     * Set once the runtime location request has been made below Android 11.
     */
    private boolean isPermissionRequested = false;

    public static RequestLocationPermissionFragment newInstance() {
        RequestLocationPermissionFragment fragment = new RequestLocationPermissionFragment();
        CLog.v(TAG,"RequestLocationPermissionFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTitle = getString(R.string.analytics_gps_permission);
        mLayoutResId = R.layout.gps_permission_fragment;
        mTitleResId = R.string.menu_gps_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView moreInfo = (TextView) mFragmentView.findViewById(R.id.gps_permission_why);
        moreInfo.setOnClickListener(new LocationPermissionClickListener(this));
        View continueButton = mFragmentView.findViewById(R.id.gps_permission_continue);
        continueButton.setOnClickListener(v -> {
            if (getResources().getBoolean(R.bool.show_bluetooth_warning)) {
                String[] permissionsList;
                // Background location is a separate permission from Android 10 (Q) on, so it joins
                // the list only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissionsList = new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    };
                } else {
                    permissionsList = new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                }
                // On Android 11 and up, only fine and coarse are requested at runtime. When the
                // system does not report a rationale for both, the app details screen opens
                // instead, and its return is handled in onActivityResult under code 1223.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    boolean shouldShowAll = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (shouldShowAll) {
                        // Request both location permissions
                        ActivityCompat.requestPermissions(mActivity,
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                200);
                    } else {
                        // Open the app settings to grant location permission
                        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package",
                                        DwApplication.getApplication().getPackageName(), null)
                                ), 1223);
                    }
                } else {
                    // True only if every permission in the list still wants a rationale; after the
                    // first request, one false sends the user to settings.
                    boolean shouldShowAll = checkAllPermissions(permissionsList);
                    // The flag is set before requesting, so only the very first press bypasses the
                    // rationale test; shouldShowRequestPermissionRationale also reports false
                    // before any request has been made.
                    if (shouldShowAll || !isPermissionRequested) {
                        isPermissionRequested = true;
                        ActivityCompat.requestPermissions(mActivity, permissionsList, 200);
                    } else {
                        // Open the app settings to grant location permission
                        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.fromParts("package",
                                                DwApplication.getApplication().getPackageName(), null)
                                        ), 1223);
                    }
                }
            } else {
                mActivity.showFragment("RequestBluetoothPermissionFragment");
            }

        });
        // Sans fonts are applied only when the resource flag asks for them. The title gets the
        // bold variant, and the continue view is cast to Button, so the layout must use a Button
        // there.
        if (DwApplication.getApplication().getResources().getBoolean(R.bool.useSansTypeface)) {
            Typeface typeface = FontUtils.getSansTypeface(mActivity);
            moreInfo.setTypeface(typeface);
            ((Button) continueButton).setTypeface(typeface);

            TextView descriptionTextView = (TextView)mFragmentView.findViewById(R.id.gps_permission_description);
            descriptionTextView.setTypeface(typeface);

            TextView locationTitle = (TextView) mFragmentView.findViewById(R.id.gps_permission_location_title);
            locationTitle.setTypeface(FontUtils.getSansBoldTypeface(mActivity));
        }
        // Android 10 and up swap in a description that covers the background permission; this runs
        // after the typeface step and changes only the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextView descriptionTextView = (TextView)mFragmentView.findViewById(R.id.gps_permission_description);
            descriptionTextView.setText(R.string.gps_permission_description_android_10);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.getSupportActionBar().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200: {
                // Only the first result is inspected, which is fine location in every list built
                // above. An empty array, as when the request is interrupted, is not forwarded, yet
                // the flow still advances to the Bluetooth step whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                mActivity.showFragment("RequestBluetoothPermissionFragment");
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG,"onResume()");
        // Same test as in onActivityResult: coarse and fine must be granted, and background too
        // unless the device is below Android 10; for example, on Android 9 coarse and fine alone
        // pass.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            mActivity.showFragment("RequestBluetoothPermissionFragment");
        }
        mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the return from the settings screen is handled here; if the grants are still
        // incomplete, the fragment stays put and the user can press continue again.
        if (requestCode == 1223) {
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    (ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                // Location permission is granted
                mActivity.showFragment("RequestBluetoothPermissionFragment");
            }
        }
    }

    /**
     * Builds a denial dialog whose message formats the app name into the denied-description string
     * and whose positive button is handled by SettingsOpenClickListener.
     */
    private void displayAppSettings() {
        if (!isDialogVisible) {
            isDialogVisible = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getString(R.string.gps_permission_you_denied));
            String formatString = String.format(getString(R.string.gps_permission_you_denied_description), getString(R.string.app_name));
            builder.setMessage(formatString);

            builder.setPositiveButton(getString(R.string.gps_permission_settings), new SettingsOpenClickListener(this));

            // Cancelling by back press or an outside touch resets the guard so the dialog can
            // appear again.
            DialogInterface.OnCancelListener l = dialog1 -> {

                isDialogVisible = false;
                dialog1.dismiss();
            };
            builder.setOnCancelListener(l);
            builder.show();
        }
    }

    /**
     * Starts at true and clears on any permission without a rationale, without stopping early, so
     * the result is true only if all of them want one. An empty list yields true, and fine and
     * coarse wanting a rationale while background does not gives false.
     */
    private boolean checkAllPermissions(String[] list) {
        boolean shouldShowAll = true;
        for (String permission : list) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                shouldShowAll = false;
            }
        }
        return shouldShowAll;
    }
}
