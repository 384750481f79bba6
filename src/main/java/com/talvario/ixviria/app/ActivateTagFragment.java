/*
 * Screen for linking a tag, entered as a MAC address, to the vehicle passed to newInstance.
 * onViewCreated binds the input and button and enables the button only while the text matches the
 * MAC pattern. onActivityCreated, which Android runs after onViewCreated, reads the vehicle back
 * from the arguments and wires the button. A press runs a Bluetooth check and then a connectivity
 * check, each of which shows a toast and stops on failure. It then starts the activation service
 * when the IDs and address are present, logs the attempt and switches to
 * TagActivationRunningFragment.
 */
package com.talvario.ixviria.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.TagUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.instabug.library.logging.InstabugLog;

public class ActivateTagFragment extends DwFragment {

    public static String TAG = ActivateTagFragment.class.getSimpleName();

    private static final String VEHICLE = "VEHICLE";
    private Button activateTag;
    private TextInputEditText tagTextInputEditText;
    private Vehicle vehicle;

    /**
     * Returns false only when scanning is required and TagUtils.canBtScan reports that it cannot
     * scan. Scanning is required when the activity is in the foreground, the customer type is
     * neither TRIAL nor VITALITY_ACTIVE, and the active drive detector is TAG; a foreground TRIAL
     * customer, for example, gets true without the scan check. A null account manager skips the
     * customer-type test, and a missing model or configuration returns true.
     */
    private boolean checkBluetooth() {

        AppModelActivity activity = mActivity;

        if (activity.getModel() != null && activity.getModel().getConfiguration() != null) {
            boolean bluetoothNeeded = mActivity.isForeground();
            if (bluetoothNeeded && mActivity.getModel().getAccountManager() != null) {
                CustomerType customerType = mActivity.getModel().getAccountManager().getCustomerType();
                bluetoothNeeded = customerType != CustomerType.TRIAL && customerType != CustomerType.VITALITY_ACTIVE;
            }
            if (bluetoothNeeded) {
                bluetoothNeeded = mActivity.getModel().getConfiguration().getActiveDriveDetector() ==
                        DriveDetectorType.TAG;
            }
            return !bluetoothNeeded || TagUtils.canBtScan(mActivity);
        }
        return true;
    }

    /**
     * Accepts six two-digit hex pairs joined by ':' or '-', with either separator allowed at each
     * position: "AA:BB:CC:DD:EE:FF" and "aa-bb-cc-dd-ee-ff" pass, while "AABBCCDDEEFF" fails
     * because it has no separators.
     */
    private boolean isMacCorrect(String mac) {
        String regex = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$"; //case insensitive
        return mac.matches(regex);
    }

    /**
     * The vehicle goes into the argument bundle under VEHICLE, which Android keeps when the
     * fragment is re-created, and onActivityCreated reads it back.
     */
    public static ActivateTagFragment newInstance(Vehicle vehicle) {
        ActivateTagFragment fragment = new ActivateTagFragment();
        CLog.v(TAG, "ActivateTagFragment newInstance");
        Bundle args = new Bundle();
        args.putParcelable(VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments, vehicle stays null, so the vehicle IDs below fall back to 0 and ""
        // and the service is not started.
        if (getArguments() != null) {
            vehicle = getArguments().getParcelable(VEHICLE);
        }

        activateTag.setOnClickListener(v -> {

            if (!checkBluetooth()) { // Bluetooth is off
                Toast.makeText(mActivity, getString(R.string.bluetooth_not_active), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isOnline()) {
                Toast.makeText(mActivity, getString(R.string.tagLinkFailedNoConnectivityMessage), Toast.LENGTH_LONG).show();
                return;
            }

            // Zero and the empty string mark a missing value, and the check below starts the
            // service only when both IDs are non-zero and both strings are non-empty.
            long shortUserId = mActivity != null && mActivity.mProfile != null ? mActivity.mProfile.shortUserId : 0;
            long shortVehicleId = vehicle != null ? vehicle.shortVehicleId : 0;
            String vehicleId = vehicle != null ? vehicle.vehicleId : "";
            String tagMacAddress = tagTextInputEditText.getText().toString();

            if (shortUserId != 0 && shortVehicleId != 0 && !TextUtils.isEmpty(tagMacAddress) && !TextUtils.isEmpty(vehicleId)) {
                mActivity.startActivationService(shortUserId, vehicleId, shortVehicleId, tagMacAddress);
            }

            // The log entry and the switch to the running screen happen whether or not the service
            // was started above.
            InstabugLog.d("Activate tag\n" + "{\"short_user_id\":\"" + shortUserId + "\", " +
                    "\"vehicle_id\":\"" + vehicleId + "\", \"tag_mac_address\"" + tagMacAddress + "\"}");
            mActivity.showFragment(TagActivationRunningFragment.TAG);

        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_activate_tag;
        mTitleResId = R.string.menu_select_vehicle;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tagTextInputEditText = mFragmentView.findViewById(R.id.tagTextInputEditText);
        activateTag = mFragmentView.findViewById(R.id.activateTag);

        tagTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Runs after every edit, so the button is enabled exactly while the whole text is
                // a well-formed MAC address; an empty field disables it.
                activateTag.setEnabled(!TextUtils.isEmpty(string) && isMacCorrect(string));
            }
        });
    }
}
