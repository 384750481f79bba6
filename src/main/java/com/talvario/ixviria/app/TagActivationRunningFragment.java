/*
 * Screen shown while a tag activation runs, with a cancel button wired to
 * StopActivationClickListener. When its arguments set tag_not_found to true, onActivityCreated
 * first shows an error dialog. The dialog's positive button passes the user, vehicle and tag MAC
 * identifiers from the arguments to ActivationConfirmClickListener, and its negative button goes
 * to TagActivationBackListener.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.os.Bundle;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;

import app.listeners.ActivationConfirmClickListener;
import app.listeners.TagActivationBackListener;
import app.listeners.StopActivationClickListener;

public class TagActivationRunningFragment extends DwFragment {
    public static String TAG = "TagActivationRunningFragment";


    public static TagActivationRunningFragment newInstance() {
        TagActivationRunningFragment f = new TagActivationRunningFragment();
        CLog.v(TAG, "TagActivationRunningFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_tag_activation_running;
        mTitleResId = R.string.menu_tag_activation;
        mAnalyticsTitle = getString(R.string.analytics_tag_diagnostics);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No arguments or a false flag skip the dialog. Missing long arguments read as 0 and
        // missing strings as null.
        if (getArguments() != null && getArguments().getBoolean("tag_not_found", false)) {
            long short_user_id = getArguments().getLong("short_user_id");
            long short_vehicle_id = getArguments().getLong("short_vehicle_id");
            String vehicle_id = getArguments().getString("vehicle_id");
            String mac_address = getArguments().getString("tag_mac_address");

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.activation_error_title).setMessage(R.string.activation_error_message).setPositiveButton(R.string.activation_error_positive, new ActivationConfirmClickListener(this, short_user_id, short_vehicle_id, mac_address, vehicle_id)).setNegativeButton(R.string.cancel, new TagActivationBackListener(this));

            // Create the AlertDialog and show it
            builder.create().show();
        }

        // The cancel button is wired whether or not the dialog is shown.
        mFragmentView.findViewById(R.id.cancelActivation).setOnClickListener(new StopActivationClickListener(this));
    }
}
