/*
 * Start screen for linking a vehicle, offering a skip action and a link action, each handled by
 * its own click listener.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;

import app.ui.handlers.LinkStartTabClickListener;
import app.ui.handlers.LinkStartVehiclesClickListener;

public class LinkStartFragment extends DwFragment {
    public static String TAG = "LinkStartFragment";

    public static LinkStartFragment newInstance() {
        LinkStartFragment startFragment = new LinkStartFragment();

        return startFragment;
    }

    public LinkStartFragment() {
        // The layout id is set in the constructor, so it is in place before any lifecycle callback
        // runs.
        mLayoutResId = R.layout.fragment_start_link_vehicle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString is called in onCreate, where the fragment is attached to a context that can
        // resolve the resource.
        mAnalyticsTitle = getString(R.string.analytics_welcome);
        mTitleResId = R.string.menu_tawunia_sensor_drive;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFragmentView.findViewById(R.id.skip).setOnClickListener(new LinkStartTabClickListener(this));
        mFragmentView.findViewById(R.id.link).setOnClickListener(new LinkStartVehiclesClickListener(this));
    }
}
