/*
 * First step of enabling a tag. It shows an activation screen, passes the vehicle details it was
 * given on to the scan step, and keeps a Bluetooth warning up to date. newInstance packs a
 * nickname, VIN, registration and a navigation flag into the arguments. onActivityCreated reads
 * them and sets the continue button to show EnableTagV1ScanFragment with the same values. The
 * warning view is refreshed on resume and on each Bluetooth state event delivered to the Otto
 * @Subscribe method.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.widgets.BluetoothWarningTextView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;

import com.squareup.otto.Subscribe;

public class EnableTagV1ActivateFragment extends DwFragment {

    public static final String ARG_NICKNAME = "nickname";
    public static final String ARG_REGISTRATION = "registration";
    public static final String ARG_VIN = "vin";
    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";

    public static String TAG = EnableTagV1ActivateFragment.class.getSimpleName();
    public boolean mIsNavigationDisabled;

    public BluetoothWarningTextView mBtWarningTextView;

    public static EnableTagV1ActivateFragment newInstance(boolean isNavigationDisabled, String nickname, String vin, String registrationNumber) {
        EnableTagV1ActivateFragment fragment = new EnableTagV1ActivateFragment();

        CLog.v(TAG, "EnableTagActivateFragment newInstance");
        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putString(ARG_VIN, vin);
        args.putString(ARG_REGISTRATION, registrationNumber);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is non-null only when the fragment was made through newInstance.
        String nickname = getArguments().getString(ARG_NICKNAME);
        String registrationNumber = getArguments().getString(ARG_REGISTRATION);
        String vin = getArguments().getString(ARG_VIN);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        // Proceed to scan for the Tag
        mFragmentView.findViewById(R.id.enableTagContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values read above are captured by the listener, so the scan step gets
                // exactly what this fragment was given.
                mActivity.showFragment(EnableTagV1ScanFragment.TAG, EnableTagV1ScanFragment.newInstance(mIsNavigationDisabled, nickname, vin, registrationNumber));
            }
        });

        // Must be set before onResume and the Bluetooth event use it. onActivityCreated runs
        // before onResume in the fragment lifecycle.
        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
    }

    // observe Bluetooth Settings state changes
    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState state) {
        CLog.v(TAG, "onBluetoothStateChanged " + state);
        // The event's state is only logged; refresh() is called without it.
        mBtWarningTextView.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_activate;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up Bluetooth changes made while the screen was hidden.
        mBtWarningTextView.refresh();
        hideSoftKeyboard();
    }

}
