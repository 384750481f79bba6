/*
 * Second enable-tag step: it collects a vehicle registration split over four text fields and
 * forwards it to the activate step, together with the nickname and VIN received from the nickname
 * step. One TextWatcher, the fragment itself, listens to all four fields and enables the button
 * only when each holds non-blank text. On click, getRegistration trims the fields and joins them
 * with "|". Bluetooth events and onResume refresh the warning view.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.talvario.ixviria.R;
import com.talvario.ixviria.widgets.BluetoothWarningTextView;
import com.talvario.ixviria.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;

import com.squareup.otto.Subscribe;

public class EnableTagV1RegistrationFragment extends DwFragment implements TextWatcher {

    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public static final String ARG_NICKNAME = "nickname";
    public static final String ARG_VIN = "vin";
    public static String TAG = EnableTagV1RegistrationFragment.class.getSimpleName();
    public EditText mRegistrationField1, mRegistrationField2,
                     mRegistrationField3, mRegistrationField4;
    public StandardButtonHelper mButton;
    public boolean mIsNavigationDisabled;
    public BluetoothWarningTextView mBtWarningTextView;


    /**
     * The arguments are read back in onActivityCreated and at click time, so getArguments() is
     * only non-null when the fragment is built here.
     */
    public static EnableTagV1RegistrationFragment newInstance(boolean isNavigationDisabled, String nickname, String vin) {
        EnableTagV1RegistrationFragment fragment = new EnableTagV1RegistrationFragment();
        Bundle args = new Bundle();
        // The nickname and VIN may be null here. They are carried unchanged to the activate step.
        args.putString(ARG_NICKNAME, nickname);
        args.putString(ARG_VIN, vin);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        CLog.v(TAG, "EnableTagRegistrationFragment newInstance");
        return fragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // All four fields are rechecked on every change because one watcher serves all of them.
        // Length is checked trimmed, as getRegistration sends it, so a field holding only spaces
        // does not count.
        boolean nonEmpty =
            mRegistrationField1.getText().toString().trim().length()>0 &&
            mRegistrationField2.getText().toString().trim().length()>0 &&
            mRegistrationField3.getText().toString().trim().length()>0 &&
            mRegistrationField4.getText().toString().trim().length()>0;

        mButton.setEnabled(nonEmpty);
    }

    /**
     * Trims each field and joins the four with "|". For example "AB", " 12", "CD " and "3456" give
     * "AB|12|CD|3456". The scan list strips the "|" again when it shows a registration.
     */
    public String getRegistration() {
        return
                mRegistrationField1.getText().toString().trim() + "|" +
                mRegistrationField2.getText().toString().trim() + "|" +
                mRegistrationField3.getText().toString().trim() + "|" +
                mRegistrationField4.getText().toString().trim();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);
        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);
        mRegistrationField1 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField1);
        mRegistrationField2 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField2);
        mRegistrationField3 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField3);
        mRegistrationField4 = (EditText) mFragmentView.findViewById(R.id.enableTagRegistrationField4);
        mRegistrationField1.addTextChangedListener(this);
        mRegistrationField2.addTextChangedListener(this);
        mRegistrationField3.addTextChangedListener(this);
        mRegistrationField4.addTextChangedListener(this);
        mButton = new StandardButtonHelper(mFragmentView,
                                           R.id.enableTagRegistrationButton,
                                           R.id.standardButtonText,
                                           R.id.standardButtonLoading);
        // Starts off; afterTextChanged turns it on once all four fields have non-blank text.
        mButton.setEnabled(false);
        // The nickname is captured once here, while the VIN is read from the same arguments bundle
        // each time the button is pressed.
        final String nickname = getArguments().getString(ARG_NICKNAME);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The registration takes the last argument position, after the VIN typed on the
                // nickname step.
                mActivity.showFragment(
                        EnableTagV1ActivateFragment.TAG,
                        EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, nickname, getArguments().getString(ARG_VIN), getRegistration())
                );
            }
        });
    }

    /**
     * Otto event handler that refreshes the Bluetooth warning while this screen is shown.
     */
    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState state) {
        CLog.v(TAG, "onBluetoothStateChanged " + state);
        mBtWarningTextView.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_registration;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard left open by the registration fields.
        mActivity.hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBtWarningTextView.refresh();
    }

}
