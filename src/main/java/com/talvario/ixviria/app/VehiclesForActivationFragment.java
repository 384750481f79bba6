/*
 * Lists the user's vehicles that have no tag linked yet, so one can be picked for activation.
 * onActivityCreated finds the views, and setAdapter uses a resource flag to choose either a
 * RecyclerView with VehiclesDiAdapter or a ListView with VehiclesAdapter. Each onResume shows only
 * the progress bar and asks the vehicle tags manager for vehicles, pulling from the network when
 * it is available and loading linked vehicles otherwise. onVehiclesChanged, an Otto subscriber,
 * filters the result and decides which of the list, the recycler and the empty text is visible.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.VehiclesAdapter;
import com.talvario.ixviria.adapters.VehiclesDiAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import app.listeners.VehicleActivationEditListener;
import app.listeners.VehicleTagEditListener;

public class VehiclesForActivationFragment extends DwFragment {
    public static String TAG = VehiclesForActivationFragment.class.getSimpleName();

    public ListView mListView;
    public VehiclesAdapter mAdapter;
    public VehiclesDiAdapter mDiAdapter;
    public RecyclerView mRecyclerView;
    private ProgressBar mLoading;
    private TextView mListEmpty;
    /**
     * Set by setAdapter and read by onVehiclesChanged to pick which adapter and view receive the
     * vehicles. Only the adapter it selects is ever created, so the other adapter field stays
     * null.
     */
    private boolean useDiAdapter;

    public static VehiclesForActivationFragment newInstance() {
        VehiclesForActivationFragment fragment = new VehiclesForActivationFragment();
        CLog.v(TAG, "VehiclesForActivationFragment newInstance");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListEmpty = mFragmentView.findViewById(R.id.vehiclesList_empty);
        mListView = mFragmentView.findViewById(R.id.vehiclesList);
        mRecyclerView = mFragmentView.findViewById(R.id.vehiclesRecyclerView);
        mLoading = mFragmentView.findViewById(R.id.loading);

        // The empty message is formatted with the app name as its argument.
        mListEmpty.setText(getString(R.string.vehicles_activation_no_data, getString(R.string.app_name)));
        setAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicles_for_activation;
        mTitleResId = R.string.menu_select_vehicle;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides every content view while loading, which overrides the visibilities setAdapter
        // applied in onActivityCreated. Only onVehiclesChanged hides the progress bar and reveals
        // content again.
        mLoading.setVisibility(View.VISIBLE);
        mListEmpty.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        // With a network, vehicles are pulled with no delay and a null second argument; without
        // one, linked vehicles are loaded instead.
        if (mModel.isNetworkAvailable()) {
            mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        } else {
            mModel.getVehicleTagsManager().loadLinkedVehicles();
        }
    }

    @Subscribe
    public void onVehiclesChanged(Vehicles vehicles) {
        CLog.v(TAG, "onVehiclesChanged " + vehicles);
        mLoading.setVisibility(View.GONE);
        // On a failed result only the progress bar is hidden, and list, recycler and empty text
        // stay hidden as onResume left them.
        if (vehicles.isSuccess) {
            ArrayList<Vehicle> unlinkedVeichles = new ArrayList<>();
            int vehicleVisibility = View.GONE;
            if (vehicles.vehicles != null && vehicles.vehicles.size() > 0) {
                // exclude Vehicles which already have a tag linked
                for (Vehicle v : vehicles.vehicles) {
                    // Only vehicles with no tag MAC address are kept. For example, three vehicles
                    // of which two have a MAC give a one-item list. If all three have one,
                    // vehicleVisibility stays GONE and the empty text is shown instead.
                    if (v.tagMacAddress == null) {
                        unlinkedVeichles.add(v);
                    }
                }
                // toggle visibility depending on if there are any unlinked Vehicles
                if (!unlinkedVeichles.isEmpty()) {
                    vehicleVisibility = View.VISIBLE;
                    if (useDiAdapter) {
                        mDiAdapter.setVehiclesList(unlinkedVeichles);
                    } else {
                        mAdapter.clear();
                        mAdapter.addAll(unlinkedVeichles);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Only the view matching the chosen adapter can become visible; the other is always
            // hidden here.
            if (useDiAdapter) {
                mListView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(vehicleVisibility);
            } else {
                mListView.setVisibility(vehicleVisibility);
                mRecyclerView.setVisibility(View.GONE);
            }
            mListEmpty.setVisibility(vehicleVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public void setAdapter() {
        // The resource flag is stored so onVehiclesChanged later fills the same kind of view this
        // method sets up.
        useDiAdapter = getResources().getBoolean(R.bool.enable_di_vehicles_adapter);
        if (useDiAdapter) {
            mDiAdapter = new VehiclesDiAdapter(mActivity, new VehicleTagEditListener(this));
            mRecyclerView.setAdapter(mDiAdapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            mRecyclerView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            // The third argument passes false to the VehiclesAdapter constructor, where
            // VehiclesFragment passes its registration-editable flag.
            mAdapter = new VehiclesAdapter(mActivity, new VehicleActivationEditListener(this), false);
            mListView.setAdapter(mAdapter);
            mRecyclerView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }
}
