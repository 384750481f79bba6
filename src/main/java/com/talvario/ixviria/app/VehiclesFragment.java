/*
 * Shows all of the user's vehicles with intro copy, an optional add-vehicle button, a help link
 * and, when opened from the dashboard, an optional way to skip linking a tag. onActivityCreated
 * reads feature flags from resources and the dashboard flag from the arguments, then wires the
 * views and builds the adapter. onResume shows the progress bar and requests vehicles, pulling
 * from the network when available and loading linked vehicles otherwise. onVehiclesChanged, an
 * Otto subscriber, fills the adapter and sets which of the intro text, help, list, header and
 * empty message show. The fragment also handles back presses and the tag diagnostics menu item.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.VehiclesAdapter;
import com.talvario.ixviria.types.FeedbackSource;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Vehicles;

import com.squareup.otto.Subscribe;

import app.listeners.VehicleEditListener;

public class VehiclesFragment extends DwFragment {
    public static final String ARG_IS_LAUNCHED_FROM_DASHBOARD = "is_launched_from_dashboard";
    public static String TAG = VehiclesFragment.class.getSimpleName();

    public ListView mListView;
    public VehiclesAdapter mAdapter;
    /**
     * Read from resources in onActivityCreated before setAdapter runs, and setAdapter passes its
     * value at that moment to the VehiclesAdapter constructor.
     */
    public boolean IS_REGISTRATION_EDITABLE;
    private TextView mListEmpty;
    private TextView mListHeader;
    private ProgressBar mLoading;
    private TextView mBody;
    private TextView mTitle;
    private View mAddVehicleButton;
    private TextView mHelp;
    /**
     * These defaults are replaced from resources and the arguments in onActivityCreated.
     */
    private boolean IS_ADD_VEHICLE_ENABLED = true;
    private boolean IS_LAUNCHED_FROM_DASHBOARD = false;

    public VehiclesFragment() {
    }

    /**
     * The flag travels in the arguments so both onActivityCreated and onBackPressed can read it.
     */
    public static VehiclesFragment newInstance(boolean isLaunchedFromDashboard) {
        VehiclesFragment fragment = new VehiclesFragment();
        CLog.v(TAG, "VehiclesFragment newInstance");

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD, isLaunchedFromDashboard);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        IS_ADD_VEHICLE_ENABLED = getResources().getBoolean(R.bool.enableAddVehicles);
        IS_LAUNCHED_FROM_DASHBOARD = getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD);
        IS_REGISTRATION_EDITABLE = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);

        mTitle = (TextView) mFragmentView.findViewById(R.id.intro_header_title);
        mBody = (TextView) mFragmentView.findViewById(R.id.intro_header_body);
        mHelp = (TextView) mFragmentView.findViewById(R.id.enableTagHelp);
        // The help text is parsed as HTML. Tapping it opens the contact-by-email screen with the
        // tag install feedback source.
        mHelp.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));
        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
            }
        });
        TextView skip = (TextView) mFragmentView.findViewById(R.id.enableTagSkip);

        // If launched from the dashboard and skipping is enabled, allow skipping connecting to a tag
        if (IS_LAUNCHED_FROM_DASHBOARD && getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
            skip.setVisibility(View.VISIBLE);
            skip.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the shared skip flag before moving to the tab screen; onBackPressed
                    // does the same when skipping is allowed.
                    DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                    mActivity.showFragment("TabFragment");
                }
            });
        } else {
            skip.setVisibility(View.GONE);
        }
        mListHeader = (TextView) mFragmentView.findViewById(R.id.vehicles_list_header);
        mListEmpty = (TextView) mFragmentView.findViewById(R.id.vehiclesList_empty);
        mListView = (ListView) mFragmentView.findViewById(R.id.vehiclesList);
        // Must run after IS_REGISTRATION_EDITABLE is read above; called earlier, the adapter would
        // be built with the default false.
        setAdapter();
        mAddVehicleButton = mFragmentView.findViewById(R.id.addVehicleButton);
        // There is no else branch here; onVehiclesChanged sets the button to GONE when adding is
        // disabled.
        if (IS_ADD_VEHICLE_ENABLED) {
            mAddVehicleButton.setVisibility(View.VISIBLE);
            mAddVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment(AddVehicleFragment.TAG);
                }
            });
        }
        // Looked up here because onResume, which runs after this, shows it straight away.
        mLoading = (ProgressBar) mFragmentView.findViewById(R.id.loading);
    }

    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        // if launched from the dashboard, either skip to the TabFragment or close the activity
        if (getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD)) {
            // Both dashboard cases return true to mark the back press as handled, so the caller
            // does nothing more with it.
            if (getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
                DwApp.SKIP_ENABLE_TAG_PROMPT = true;
                mActivity.showFragment("TabFragment");
                return true;
            } else {
                mActivity.finish();
                return true;
            }
        }
        // fall through means handle this like any standard fragment, ie let the parent's class decide what to do
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicles;
        mTitleResId = R.string.menu_vehicles;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        CLog.v(TAG, "onCreateOptionsMenu");
        // Adds the tag diagnostics entry that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_tag_diagnostics, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_tag_diagnostics) {
            mActivity.showFragment(TagDiagnosticsFragment.TAG);
            return true;
        }
        // Any other item goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress bar stays until onVehiclesChanged hides it, whether or not the result
        // succeeds.
        mLoading.setVisibility(View.VISIBLE);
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
        // A failed result only hides the progress bar; every other view keeps its previous state.
        if (vehicles.isSuccess) {
            int vis;
            // Defaults match the case where vehicles exist, except showList, which only that
            // branch sets to true.
            boolean showIntroText = true;
            boolean showHelp = false;
            boolean showList = false;
            if (vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
                // there are no vehicles! show the intro copy and an (optional) add button.
                if (IS_ADD_VEHICLE_ENABLED) {
                    mTitle.setText(R.string.vehicle_intro_title_add_vehicle);
                    // The add-vehicle body is formatted with the app name first and then parsed as
                    // HTML.
                    mBody.setText(Html.fromHtml(String.format(getString(R.string.vehicle_intro_body_add_vehicle), getString(R.string.app_name))));
                } else {
                    // adding vehicles is not enabled, show the help instead of the intro text
                    mTitle.setText(R.string.vehicle_intro_title);
                    mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));
                    showIntroText = false;
                    showHelp = true;
                }

                // hide the list header and empty text when launched from the dashboard with add vehicle enabled
                if (IS_LAUNCHED_FROM_DASHBOARD && IS_ADD_VEHICLE_ENABLED) {
                    vis = View.GONE;
                } else {
                    vis = View.VISIBLE;
                }
            } else {
                // we have a vehicle, show the title and the list
                mTitle.setText(R.string.vehicle_intro_title);
                mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));

                showList = true;
                vis = View.VISIBLE;
            }
            // The adapter is refilled only when vehicles exist. With an empty result its old rows
            // remain, but the list is hidden because showList is false.
            if (vehicles.vehicles != null && vehicles.vehicles.size() > 0) {
                mAdapter.clear();
                mAdapter.addAll(vehicles.vehicles);
                mAdapter.notifyDataSetChanged();
            }
            // Outcomes: with no vehicles and adding enabled, the intro shows, help is hidden, and
            // the header and empty text show only when not opened from the dashboard. With no
            // vehicles and adding disabled, the intro is hidden although its text was set, while
            // help, header and empty text show. With vehicles, the intro, header and list show and
            // the empty text and help are hidden.
            mTitle.setVisibility(showIntroText ? View.VISIBLE : View.GONE);
            mBody.setVisibility(showIntroText ? View.VISIBLE : View.GONE);
            mListHeader.setVisibility(vis);
            mListView.setVisibility(showList ? vis : View.GONE);
            mListEmpty.setVisibility(showList ? View.GONE : vis);
            // This also covers the disabled case that onActivityCreated leaves untouched.
            mAddVehicleButton.setVisibility(IS_ADD_VEHICLE_ENABLED ? View.VISIBLE : View.GONE);
            mHelp.setVisibility(showHelp ? View.VISIBLE : View.GONE);
        }
    }

    public void setAdapter() {
        // Each call builds a fresh adapter with a VehicleEditListener for this fragment and
        // replaces the one on the list view.
        mAdapter = new VehiclesAdapter(mActivity, new VehicleEditListener(this), IS_REGISTRATION_EDITABLE);
        mListView.setAdapter(mAdapter);
    }
}
