/*
 * Shows the trip list, filtered to one vehicle chosen in a dialog and saved in preferences. On
 * each resume, loadVehicles asks the trip and vehicle managers to pull or load data. TripList
 * events then reach onTripListChanged, which skips a list identical to the last one shown.
 * Otherwise it filters the list through setData, switches between the list and the empty views,
 * and may show one hint. A bulk-edit action mode switches the shared adapter into edit mode.
 * mIsBulkEditButtonActive, set only by toggleListViewVisibility, gates both onEditClick and the
 * visibility of the toolbar edit icon.
 */
package com.talvario.ixviria.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.ixviria.dialog.TagLinkingDialog;
import com.talvario.ixviria.ui.CategoryFragment;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.ixviria.util.ProcessedTripSummaryUtil;
import com.talvario.ixviria.util.SimpleDialogModel;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.Vehicle;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.listeners.BulkLabelClickListener;
import app.listeners.HintClickListener;
import app.listeners.HintDismissListener;
import app.listeners.RecordingHintClickListener;
import app.listeners.SortClickListener;
import app.listeners.TripDialogShowListener;
import app.listeners.TripListHintClickListener;

/**
 * Registers itself as the item click listener of its own ListView in onActivityCreated.
 */
public class TripListFragment extends DwFragment implements AdapterView.OnItemClickListener {
    /**
     * The stored value is either a display name built by generateVehicleName or the all-vehicles
     * string, which getVehicleType also uses as the default when nothing is saved.
     */
    public static final String PREF_VEHICLE_TYPE = "vehicle_type";

    public TripAdapter mAdapter;
    public ListView mListView;
    public ViewGroup mNoDataView;
    public ProgressBar mLoadingView;
    public ActionMode mActionMode;

    /**
     * Holds the last unfiltered list passed to setData, for tripListWasAddedBefore to compare
     * against; updateTripsAfterSort nulls it so the next list is always applied.
     */
    public List<ProcessedTripSummary> tripSummaryList;
    /**
     * The hint needs strictly more trips than this value, so with 2 at least three trips are
     * required.
     */
    public int USER_LABEL_HINT_MIN_TRIP_COUNT = 2;
    public static String TAG = "TripListFragment";

    /**
     * The button flag is true only while the list has data; the bulk-edit flag is true from
     * onCreateActionMode until onDestroyActionMode.
     */
    public boolean mIsBulkEditButtonActive = false;
    public boolean mIsBulkEditActive = false;

    public View mHint;
    public TextView mSort;
    public MenuItem mBulkEditIcon;
    public View mHintWebView;
    /**
     * Maps each generated vehicle name to its Vehicle; onSortClick fills it and showLinkTagDialog
     * passes it on. Nothing here removes entries, so a repeated name overwrites the earlier
     * vehicle.
     */
    public HashMap<String, Vehicle> isVehiclesLinked = new HashMap();


    public TripListFragment() {
        // Set in the constructor so the base fragment flag is already in place before any
        // lifecycle callback reads it.
        mShowMenuEditTrips = true;
    }

    public static TripListFragment newInstance() {
        TripListFragment fragment = new TripListFragment();
        CLog.v(TAG, "TripListFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configures the base fragment's layout, title, manual-record menu and analytics identity
        // before the view is built.
        mLayoutResId = R.layout.fragment_trip_list;
        mTitleResId = R.string.menu_trip_list;
        mShowMenuManualRecord = true;
        mAnalyticsTitle = getString(R.string.analytics_trip_list);
        mScreen = AppAnalyticsScreenDefault.TRIPLIST;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from previous activity, update adapter
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult");
        // Redraws rows that the finished activity may have changed; relies on mAdapter having been
        // set in onActivityCreated.
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The bulk-edit item is inflated only when trip labeling and toolbar labeling are both
        // enabled and bulk edit is not disabled; the filter item depends on its own flag.
        if ((getResources().getBoolean(R.bool.enableTripLabeling)) && (getResources().getBoolean(R.bool.enableTripLabelingInToolbar) && (!getResources().getBoolean(R.bool.disableBulkEdit)))) {
            inflater.inflate(R.menu.menu_context_edit, menu);
        }
        if (getResources().getBoolean(R.bool.enableFilterTripsByMenuItem)) {
            inflater.inflate(R.menu.menu_filter_trips, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Caches the item so toggleListViewVisibility can show or hide it later. It is hidden here
        // while the list has no data and otherwise left as inflated.
        mBulkEditIcon = menu.findItem(R.id.menu_bulk_edit);
        if (mBulkEditIcon != null && !mIsBulkEditButtonActive) {
            mBulkEditIcon.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true for every item, including ids that none of the branches handle.
        if (id == R.id.menu_bulk_edit) {

            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home,
                    R.string.analytics_action_tap, "Bulk-Label-Trip-Start", 0);
            onEditClick();
        } else if (id == R.id.menu_question) {
            mActivity.showFragment("CategoryFragment", CategoryFragment.newInstance(3));
        } else if (id == R.id.menu_filter_trips) {
            onSortClick();
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands the inner trip list layout to the base fragment.
        setPrivateViews(view.findViewById(R.id.trip_list_layout));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter belongs to the activity and is only attached here, so its state outlives
        // this fragment's views.
        mAdapter = mActivity.getTripAdapter();
        // The units and Wi-Fi choices may have changed in Settings since the list was last shown.
        mAdapter.refresh();

        // These lookups depend on mFragmentView from the base class; onTripListChanged treats a
        // null mLoadingView as a sign that this has not run yet.
        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.tripListLoading);
        mListView = (ListView) mFragmentView.findViewById(R.id.tripList);
        mNoDataView = (ViewGroup) mFragmentView.findViewById(R.id.tripListNoDrivesFoundLayout);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mHint = mFragmentView.findViewById(R.id.tripListLabelHint);
        mSort = (TextView) mFragmentView.findViewById(R.id.tripListLabelSort);

        // With filtering disabled, the hint and sort row are hidden, but the sort listener is
        // still attached below.
        if (!getResources().getBoolean(R.bool.enableFilterTrips)) {
            mHint.setVisibility(View.GONE);
            mSort.setVisibility(View.GONE);
        }

        mSort.setOnClickListener(new SortClickListener(this));

    }

    /**
     * Shows at most one hint. The recording hint wins when it has never been shown and is enabled;
     * otherwise the labeling hint applies under the same test. In each branch the time handed to
     * the listeners is null, because the branch only runs when that time is null.
     */
    public void fillHint() {
        Date showedRecordingDialogTime = mAdapter.getShowedRecordingDialogTime();
        Date showedLabelDialogTime = mAdapter.getShowedLabelDialogTime();
        TextView title = (TextView) mFragmentView.findViewById(R.id.hint_title);
        TextView message = (TextView) mFragmentView.findViewById(R.id.hint_message);
        TextView actionButton = (TextView) mFragmentView.findViewById(R.id.action);
        TextView dismissButton = (TextView) mFragmentView.findViewById(R.id.dismiss);
        if ((showedRecordingDialogTime == null) && getResources().getBoolean(R.bool.showRecordingDialogHint)) {
            mHint.setVisibility(View.VISIBLE);
            title.setText(R.string.trip_recording_hint);
            message.setVisibility(View.GONE);
            actionButton.setText(R.string.show_me);
            mHint.setOnClickListener(new RecordingHintClickListener(this, showedRecordingDialogTime));
            dismissButton.setOnClickListener(new HintDismissListener(this, showedRecordingDialogTime));
        } else if ((showedLabelDialogTime == null) && getResources().getBoolean(R.bool.showLabelDialogHint)) {
            mHint.setVisibility(View.VISIBLE);
            message.setVisibility(View.VISIBLE);
            title.setText(R.string.labeling_hint_title);
            message.setText(R.string.labeling_hint_message);
            actionButton.setText(R.string.label_trips);
            dismissButton.setOnClickListener(new TripListHintClickListener(this, showedLabelDialogTime));
            // When marketing text for the tutorial resolves, a tap anywhere on the hint handles it
            // with a web view built from that text; otherwise only the action button responds, and
            // it starts bulk labeling.
            if (mMarketing.resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION") != null) {
                mHintWebView = mActivity.getWebView(mMarketing.resolve("TRIP_LABELING_TUTORIAL_DESCRIPTION").text);
                mHint.setOnClickListener(new HintClickListener(this, showedLabelDialogTime));
            } else {
                actionButton.setOnClickListener(new BulkLabelClickListener(this, showedLabelDialogTime));
            }
        } else {
            mHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the action mode runs onDestroyActionMode, which turns bulk edit off on the
        // shared adapter before the fragment leaves the screen.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads trips and vehicles every time the fragment comes back to the foreground.
        loadVehicles();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // a tap on the trip that is still recording shows the recording hint instead of the trip
        if (position == 0 && getResources().getBoolean(R.bool.enable_trip_recording_banner) && mAdapter.getItem(position).tripState == TripState.RECORDING) {
            SimpleDialogModel simpleDialogModel = new SimpleDialogModel();
            simpleDialogModel.title = getString(R.string.trip_recording_hint_title);
            // The arguments fill the string's placeholders in order: the app name twice, then the
            // minimum battery level from the model configuration.
            simpleDialogModel.message = String.format(getString(R.string.trip_recording_hint_body), getString(R.string.app_name), getString(R.string.app_name), mModel.getConfiguration().getMinBatteryLevelToStartTrip());
            simpleDialogModel.positiveButton = getString(R.string.close);
            showSimpleDialog(simpleDialogModel);
            return;
        }

        // Only when this flag is set are taps on short, unqualified trips refused.
        boolean isTawSaNl = getResources().getBoolean(R.bool.is_taw_sa_nl);
        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home,
                R.string.analytics_action_tap, "Trip-List", 0);
        ProcessedTripSummary tripSummary = mAdapter.getItem(position);
        // The header row is marked by a sentinel driveId and does nothing. The analytics event
        // above is still sent for it.
        if (tripSummary.driveId.equals("PROCESSED_TRIP_SUMMARY_HEADER"))
            return;

        // A trip that does not qualify and is not tag-only gets the too-short message instead of
        // opening.
        if ((!ProcessedTripSummaryUtil.isQualifiedTrip(tripSummary)) && !tripSummary.tagOnly && isTawSaNl) {
            SimpleDialogModel simpleDialogModel = new SimpleDialogModel();
            simpleDialogModel.message = getString(R.string.trip_too_short);
            simpleDialogModel.positiveButton = getString(R.string.ok);
            showSimpleDialog(simpleDialogModel);
        } else {
            // Tag-only trips show the same tag-only dialog and log -1 whether or not they are
            // recording. Only full trips open the trip screen and log 1.
            if (tripSummary.tagOnly && (tripSummary.tripState == TripState.RECORDING)) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_trip), -1);
                mActivity.showDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
            } else if (tripSummary.tagOnly) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_trip), -1);
                mActivity.showDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
            } else {
                CLog.v(TAG, "Showing " + tripSummary);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_trip), 1);
                mActivity.openTripActivity(tripSummary);
            }
        }
    }


    @Subscribe
    public void onLeaveTripsEvent(TabFragment.LeaveTripsEvent leaveTripsEvent) {
        // Leaving the trips tab ends any bulk edit, which clears the adapter's edit mode through
        // onDestroyActionMode.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public void onEditClick() {
        CLog.v(TAG, "onEditClick");
        // Edit is refused while the list is empty or already in bulk edit. Both refusals log -1
        // and only a started edit logs 1.
        if (!mIsBulkEditButtonActive) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_edit), -1);
            CLog.v(TAG, "nothing to edit");
            return;
        }

        if (mIsBulkEditActive) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_edit), -1);
            CLog.v(TAG, "already in bulk edit mode");
            return;
        }

        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_edit), 1);
        // Starting the mode calls onCreateActionMode, which sets mIsBulkEditActive and puts the
        // adapter into bulk edit.
        mActionMode = mActivity.startSupportActionMode(getActionModeCallback());
    }


    private ActionMode.Callback getActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_context_edit, menu);
                mode.setTitle(R.string.menu_trip_list_edit);
                // Swaps the icon of the first item in menu_context_edit for the dark variant shown
                // on the action bar.
                menu.getItem(0).setIcon(R.drawable.ic_action_edit_dark);
                mIsBulkEditActive = true;
                mAdapter.setBulkEdit(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_bulk_edit) {
                    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home,
                            R.string.analytics_action_tap, "Bulk-Label-Trip-Complete", 0);
                    // Completion of bulk labeling is handed to the adapter together with the
                    // active mode.
                    mAdapter.bulkEditClicked(mode);
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs for every way the mode ends, whether by user close, onPause or the
                // leave-trips event, so edit state is always reset here.
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_triplist_exit_edit));
                mIsBulkEditActive = false;
                mAdapter.setBulkEdit(false);
            }
        };
    }

    /**
     * Despite the name, this also pulls the trip list and labels and loads the stored trip list.
     * Vehicles are pulled from the network when it is available; otherwise the linked vehicles are
     * loaded locally.
     */
    private void loadVehicles() {
        mModel.getTripManager().pullTripList(Delay.OK, null);
        mModel.getTripManager().pullTripLabels(Delay.OK, null);
        mModel.getTripManager().loadTripList();

        if (mModel.isNetworkAvailable()) {
            mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        } else {
            mModel.getVehicleTagsManager().loadLinkedVehicles();
        }
    }

    @Subscribe
    public void onTripListChanged(TripList tripList) {
        CLog.v(TAG, "onTripListChanged " + tripList);
        // Events can arrive before onActivityCreated has found the views or after the fragment is
        // detached; both cases are ignored.
        if (mLoadingView == null || getContext() == null) return;

        if (tripList.trips.size() > 0) {
            // An identical list is skipped, so the adapter and hint are not reset on repeated
            // deliveries.
            if (tripListWasAddedBefore(tripList.trips)) return;

            // Stores the unfiltered list for later comparison before setData applies the vehicle
            // filter.
            setData(tripSummaryList = tripList.trips);
            toggleListViewVisibility(true);

            Date showedRecordingDialogTime = mAdapter.getShowedRecordingDialogTime();
            Date showedLabelDialogTime = mAdapter.getShowedLabelDialogTime();

            boolean showHint = false;
            // For example, three trips whose last element is COMPLETE qualify, while two trips or
            // a last trip still recording do not.
            if (tripList.trips.size() > USER_LABEL_HINT_MIN_TRIP_COUNT && tripList.trips.get(tripList.trips.size() - 1).tripState == TripState.COMPLETE) {
                showHint = true;
            }
            // The hint also requires that at least one of the two hints has not been shown yet,
            // and disableTripListHint suppresses it.
            if ((showHint) && ((showedRecordingDialogTime == null) || (showedLabelDialogTime == null))) {
                if (getResources().getBoolean(R.bool.disableTripListHint)) {
                    mHint.setVisibility(View.GONE);
                } else {
                    fillHint();
                }
            } else {
                mHint.setVisibility(View.GONE);
            }

        } else {
            mHint.setVisibility(View.GONE);
            toggleListViewVisibility(false);
        }
    }

    /**
     * Called from onTripListChanged to end the loading state, and also enables or disables bulk
     * edit for the menu and onEditClick.
     */
    public void toggleListViewVisibility(boolean isWithData) {
        mLoadingView.setVisibility(View.GONE);
        if (isWithData) {
            mIsBulkEditButtonActive = true;
            if (mBulkEditIcon != null) mBulkEditIcon.setVisible(true);
            mListView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);

        } else {
            mIsBulkEditButtonActive = false;
            if (mBulkEditIcon != null) mBulkEditIcon.setVisible(false);
            mListView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Also hides the loading spinner as a side effect. Lists of different size never match;
     * same-size lists are compared by toString membership, ignoring order.
     */
    public boolean tripListWasAddedBefore(List<ProcessedTripSummary> tripList) {
        mLoadingView.setVisibility(View.GONE);
        if (tripSummaryList == null || tripList.size() != tripSummaryList.size()) {
            return false;
        }
        HashSet<String> tripHash = new HashSet();
        for (ProcessedTripSummary processedTripSummary : tripSummaryList) {
            tripHash.add(processedTripSummary.toString());
        }
        for (ProcessedTripSummary processedTripSummary : tripList) {
            if (!tripHash.contains(processedTripSummary.toString())) return false;
        }

        return true;
    }

    /**
     * Builds the vehicle filter dialog. The All Vehicles button is checked first, and a vehicle
     * whose generated name equals the saved preference then takes the check.
     */
    public void onSortClick() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        final View vehicleTypeLayout = getLayoutInflater().inflate(R.layout.dialog_vehicle_type, null);
        Typeface tf = FontUtils.getSansTypeface(mActivity);
        final RadioGroup groups = (RadioGroup) vehicleTypeLayout.findViewById(R.id.tripVehicleSortRadioGroup);
        List<Vehicle> vehicles = mActivity.getVehicles();

        //Create default radio button
        RadioButton button = new RadioButton(mActivity);
        button.setLayoutParams(getLayoutParams());
        button.setText(getString(R.string.tripListAllVehicles));
        groups.addView(button);

        //Check saved vehicle type, otherwise check All vehicle by default
        ((RadioButton) groups.getChildAt(0)).setChecked(true);
        String vehicleType = getVehicleType();

        if (vehicles != null) {
            for (int index = 0; index < vehicles.size(); index++) {
                Vehicle vehicle = vehicles.get(index);
                String vehicleName = generateVehicleName(vehicle);
                // Opening this dialog is what fills isVehiclesLinked for showLinkTagDialog.
                isVehiclesLinked.put(vehicleName, vehicle);

                RadioButton newButton = new RadioButton(mActivity);
                newButton.setText(vehicleName);
                newButton.setTypeface(tf);
                newButton.setTextColor(getResources().getColor(R.color.subheading));
                newButton.setLayoutParams(getLayoutParams());
                groups.addView(newButton);
                // Child 0 is the All Vehicles button, so vehicle index i sits at child i+1, which
                // is newButton itself.
                if (newButton.getText().equals(vehicleType))
                    ((RadioButton) groups.getChildAt(index + 1)).setChecked(true);

            }
        }

        alertDialog.setView(vehicleTypeLayout);
        // Both buttons get null listeners here; their handling is set up by TripDialogShowListener
        // once the dialog is shown.
        alertDialog
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = alertDialog.create();

        dialog.setOnShowListener(new TripDialogShowListener(this, dialog, groups));
        dialog.show();
    }

    private RadioGroup.LayoutParams getLayoutParams() {
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 12 is not scaled for screen density.
        params.setMargins(0, 12, 0, 12);
        return params;
    }

    public void setData(List<ProcessedTripSummary> allTrips) {

        List<ProcessedTripSummary> vehicleList = new ArrayList<>();
        // The empty-trips view shows only when filtering is enabled and no trip matches. For
        // example, a saved vehicle with no trips leaves this true, while choosing All Vehicles or
        // finding any match clears it.
        boolean notFoundSelectedVehicleTrips = getResources().getBoolean(R.bool.enableFilterTrips);
        String vehiclePrefs = getVehicleType();
        // The sort row shows the selected vehicle's name, or the generic sort label when all
        // vehicles are selected.
        mSort.setText(vehiclePrefs);

        if (vehiclePrefs.equals(getString(R.string.tripListAllVehicles))) {
            notFoundSelectedVehicleTrips = false;
            vehicleList.addAll(allTrips);
            mSort.setText(R.string.trip_label_sort);
        } else
            for (ProcessedTripSummary trips : allTrips) {
                // Null trips and trips without a vehicle never match a specific vehicle filter.
                if (trips == null || trips.vehicle == null) {
                    continue;
                }
                String vehicleName = generateVehicleName(trips.vehicle);
                if (vehicleName.equals(vehiclePrefs)) {
                    vehicleList.add(trips);
                    notFoundSelectedVehicleTrips = false;
                }
            }

        if (notFoundSelectedVehicleTrips) {
            mListView.setVisibility(View.GONE);
            View tripListNoTrips = mFragmentView.findViewById(R.id.tripListNoTrips);
            tripListNoTrips.setVisibility(View.VISIBLE);
        } else {
            mFragmentView.findViewById(R.id.tripListNoTrips).setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        // The adapter's contents are fully replaced by the filtered list each time.
        mAdapter.clear();
        mAdapter.addAll(vehicleList);
        mAdapter.notifyDataSetChanged();
    }

    public String generateVehicleName(Vehicle vehicle) {
        // For example, make A, model B and registration C give "A B / C". This string is what gets
        // saved and matched, so vehicles with equal fields are treated as one.
        return String.format("%s %s / %s", vehicle.make, vehicle.model, vehicle.registration);
    }

    public String getVehicleType() {
        // Falls back to the all-vehicles string, so setData and onSortClick always get a non-null
        // value.
        return AppPrefs.get().getString(PREF_VEHICLE_TYPE, getString(R.string.tripListAllVehicles));
    }

    public void openVehicleDetailFragment(Vehicle vehicle) {
        mActivity.showFragment(VehicleDetailFragment.TAG, VehicleDetailFragment.newInstance(vehicle));
    }


    public void updateTripsAfterSort(String vehiclePref) {
        setVehicleType(vehiclePref);
        // Clearing the cached list keeps the reload from being skipped as a duplicate, even when
        // the trips themselves have not changed.
        tripSummaryList = null;
        loadVehicles();
    }

    public void showLinkTagDialog(String vehicleName) {
        // Passes the map filled by onSortClick, which is empty if the sort dialog has not been
        // opened.
        TagLinkingDialog.Companion.newInstance(vehicleName, isVehiclesLinked).show(requireFragmentManager(), "TagLinkingDialog");
    }

    private void setVehicleType(String type) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        editor.putString(PREF_VEHICLE_TYPE, type);
        // apply() writes in the background, but the new value is visible at once to later reads of
        // the same SharedPreferences.
        editor.apply();
    }

}
