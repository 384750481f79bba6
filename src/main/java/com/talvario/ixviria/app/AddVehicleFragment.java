/*
 * A base screen for adding a vehicle. A click takes the Vehicle from getVehicle, disables the
 * button, shows a progress snackbar and passes the vehicle to the vehicle tags manager's
 * upsertVehicle. The result comes back later as an UpsertVehicleResponse on the Otto bus. The
 * inner Subscriber is registered only between onResume and onPause, and it sends a success to
 * onUpsertVehicleSuccess (leave the screen) and a failure to onUpsertVehicleFailure (error
 * snackbar, button re-enabled). Subclasses supply getVehicle and may set up their fields in
 * configureUI.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.google.android.material.snackbar.Snackbar;

import com.squareup.otto.Subscribe;

public class AddVehicleFragment extends DwFragment {
    public static String TAG = "AddVehicleFragment";

    public ScrollView mScrollView;
    public Button mButton;

    // Receives the result of upsertVehicle from the bus
    public class Subscriber {
        @Subscribe
        public void onUpsertVehicleResponse(UpsertVehicleResponse r) {
            // A bus event can arrive after the fragment has been detached, and then the handlers
            // below would touch views and an activity that are gone.
            if (!isAdded()) {
                return;
            }
            if (r.isSuccess) {
                onUpsertVehicleSuccess(r);
            } else {
                onUpsertVehicleFailure(r);
            }
        }
    }

    /**
     * This is created in onCreate, so it exists before onResume registers it. The same instance
     * must be passed to unregister in onPause.
     */
    private Subscriber mSubscriber;

    public static AddVehicleFragment newInstance() {
        return new AddVehicleFragment();
    }

    public AddVehicleFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mScrollView = mFragmentView.findViewById(R.id.scroll);
        mButton = mFragmentView.findViewById(R.id.button);
        // The button starts disabled, and this base class re-enables it only after a failed
        // upsert.
        mButton.setEnabled(false);

        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isAdded())  {
                    return;
                }
                hideSoftKeyboard();
                Vehicle v2 = getVehicle();
                CLog.i(TAG, "adding vehicle "+v2);

                // This blocks a second upsert while one is pending. Only the failure handler turns
                // the button back on.
                mButton.setEnabled(false);

                Snackbar.make(mFragmentView, R.string.adding_vehicle, Snackbar.LENGTH_LONG).show();
                mModel.getVehicleTagsManager().upsertVehicle(v2);
            }
        });

        configureUI();
    }

    public void configureUI() {

    }

    /**
     * Subclasses must override this. Clicking in a plain AddVehicleFragment throws here.
     */
    public Vehicle getVehicle() {
        throw new CmtRuntimeException("Must override getVehicle");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_add_vehicle;
        mTitleResId = R.string.menu_add_vehicle;
        mSubscriber = new Subscriber();
    }

    public void onUpsertVehicleFailure(UpsertVehicleResponse r) {
        Snackbar.make(mFragmentView, R.string.appserver_error_code_8, Snackbar.LENGTH_LONG).show();
        mButton.setEnabled(true);
    }

    public void onUpsertVehicleSuccess(UpsertVehicleResponse r) {
        // On success the screen closes by popping the activity's back stack.
        mActivity.popBackStack(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register call in onResume, so the fragment gets no responses while
        // paused.
        BusProvider.getInstance().unregister(mSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(mSubscriber);
    }

}
