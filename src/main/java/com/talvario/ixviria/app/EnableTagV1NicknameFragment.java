/*
 * Collects a vehicle nickname and, when the isVehicleVinEditable resource is on, a VIN, then hands
 * both to the next enable-tag screen. onCreate sets the layout and title, and onActivityCreated
 * binds the views and wires the button. The fragment itself watches the nickname field so the
 * button turns on only for usable input. On click, two boolean resources choose between going to
 * the activate step directly or through the registration step. Bluetooth state events and onResume
 * refresh the warning text.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvario.ixviria.R;
import com.talvario.ixviria.widgets.BluetoothWarningTextView;
import com.talvario.ixviria.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;

import com.squareup.otto.Subscribe;

public class EnableTagV1NicknameFragment extends DwFragment implements TextWatcher {

    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";

    public static String TAG = EnableTagV1NicknameFragment.class.getSimpleName();
    public EditText mNickname;
    public EditText mVin;
    public ViewGroup mVinContainer;
    public StandardButtonHelper mButton;
    public boolean mIsNavigationDisabled;
    public BluetoothWarningTextView mBtWarningTextView;
    public View mDivider;

    /**
     * Stores the navigation flag in the arguments so onActivityCreated can read it back.
     * onActivityCreated calls getArguments() with no null check, so the fragment has to be built
     * through this method.
     */
    public static EnableTagV1NicknameFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1NicknameFragment fragment = new EnableTagV1NicknameFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        CLog.v(TAG, "EnableTagNicknameFragment newInstance");
        return fragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String str = s.toString();
        // The button is enabled only when the trimmed nickname has two or more characters. "A" or
        // "  B " keep it off, while "Al" turns it on.
        boolean isEmpty = str.trim().length()>1;
        mButton.setEnabled(isEmpty);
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
        mButton = new StandardButtonHelper(mFragmentView,
                R.id.enableTagNicknameButton,
                R.id.standardButtonText,
                R.id.standardButtonLoading);
        // Starts disabled because afterTextChanged runs only on later edits to the nickname.
        mButton.setEnabled(false);
        mVinContainer = (ViewGroup)mFragmentView.findViewById(R.id.vin_container);
        mNickname = (EditText) mFragmentView.findViewById(R.id.enableTagNickname);
        mVin = (EditText)mFragmentView.findViewById(R.id.enableTagVin);
        mDivider = mFragmentView.findViewById(R.id.divider);
        // This code only ever makes the VIN row and its divider visible. When the flag is off they
        // keep whatever visibility the layout gives them, yet the VIN field is still read on
        // click.
        if(getResources().getBoolean(R.bool.isVehicleVinEditable)) {
            mVinContainer.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nickname = mNickname.getText().toString();
                String vin = mVin.getText().toString();
                boolean registrationEditable = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);

                // The registration-as-nickname resource is checked first and wins over
                // isVehicleRegistrationEditable. In this branch the typed nickname goes in the
                // last argument slot, the one the registration step fills with its joined fields,
                // and the nickname slot gets null.
                if (getResources().getBoolean(R.bool.enableTagUseRegistrationAsNickname)) {
                    mActivity.showFragment(
                            EnableTagV1ActivateFragment.TAG,
                            EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled, null, vin, nickname));
                } else if (registrationEditable) {
                    mActivity.showFragment(
                            EnableTagV1RegistrationFragment.TAG,
                            EnableTagV1RegistrationFragment.newInstance(mIsNavigationDisabled,nickname,vin));
                } else {
                    // With neither flag set no registration is collected, so the last argument is
                    // null.
                    mActivity.showFragment(
                            EnableTagV1ActivateFragment.TAG,
                            EnableTagV1ActivateFragment.newInstance(mIsNavigationDisabled,nickname,vin,null));
                }
            }
        });

        // Added after mButton is assigned, since afterTextChanged calls it.
        mNickname.addTextChangedListener(this);
    }


    /**
     * Otto event handler that keeps the Bluetooth warning in step with state changes while this
     * screen is shown.
     */
    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState state) {
        CLog.v(TAG, "onBluetoothStateChanged " + state);
        mBtWarningTextView.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_nickname;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard opened by the nickname or VIN field when the screen goes away.
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBtWarningTextView.refresh();
    }

}
