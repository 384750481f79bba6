/*
 * Shows a Bluetooth step in the onboarding flow, then hands off to either the data privacy screen
 * or the main tab screen. The continue button turns Bluetooth on when the device has an adapter
 * and then moves on. onResume can skip the step entirely when refreshBluetoothState reports
 * nothing to ask. Both exits go through showDataPrivacyFragment, and the action bar stays hidden
 * while the fragment is resumed and is shown again on pause.
 */
package com.talvario.ixviria.app;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.util.TagUtils;

public class RequestBluetoothPermissionFragment extends DwFragment {

    public static final String TAG = "RequestBluetoothPermissionFragment";

    public static RequestBluetoothPermissionFragment newInstance() {
        RequestBluetoothPermissionFragment fragment = new RequestBluetoothPermissionFragment();
        CLog.v(TAG,"RequestBluetoothPermissionFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.bluetooth_permission_fragment;
        mTitleResId = R.string.menu_bluetooth_permission;
        mShowMenuManualRecord = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View continueButton = mFragmentView.findViewById(R.id.bluetooth_permission_continue);
        continueButton.setOnClickListener(view -> {
            // getDefaultAdapter returns null on devices without Bluetooth, so the enable call is
            // skipped there; the flow still advances whether or not enabling succeeds.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }
            showDataPrivacyFragment();
        });
    }

    /**
     * Returns true only when the model and configuration exist, the activity is in the foreground,
     * the customer is neither TRIAL nor VITALITY_ACTIVE, and either the active detector is not TAG
     * or a Bluetooth scan is possible. A null account manager skips the customer check.
     */
    private boolean refreshBluetoothState() {
        if (mActivity.getModel() == null ||
                mActivity.getModel().getConfiguration() == null) {
            return false;
        }

        if (!mActivity.isForeground()){
            return false;
        }

        if (mActivity.getModel().getAccountManager() != null) {
            CustomerType customerType = mActivity.getModel().getAccountManager().getCustomerType();
            if (customerType == CustomerType.TRIAL || customerType == CustomerType.VITALITY_ACTIVE) {
                return false;
            }
        }

        DriveDetectorType driveDetectorType = mActivity.getModel().getConfiguration().getActiveDriveDetector();
        return driveDetectorType != DriveDetectorType.TAG ||
                TagUtils.canBtScan(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.getSupportActionBar().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG,"onResume()");
        if (refreshBluetoothState()) {
            showDataPrivacyFragment();
        }

        mActivity.getSupportActionBar().hide();
    }

    private void showDataPrivacyFragment() {
        if (getResources().getBoolean(R.bool.enableDataPrivacy) && !mModel.getConfiguration().isFleetUser()) {
            mActivity.showFragment("DataPrivacyFragment");
        }else {
            mActivity.showFragment("TabFragment");
        }
    }
}
