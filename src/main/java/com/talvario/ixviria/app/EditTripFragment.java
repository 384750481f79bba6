/*
 * Screen for setting one transportation mode on a group of trips at once. newInstance puts the
 * trip ids in the arguments. onCreate sets the layout and title and copies the ids into
 * mBulkEditTripIds. onActivityCreated fills a list with driver and passenger choices. Tapping one
 * calls setTripType, which applies the mode to every stored trip through the trip manager and then
 * leaves the screen.
 */
package com.talvario.ixviria.app;

import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripTypeAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.UserTransportationMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditTripFragment extends DwFragment {
    public static final String TAG = "EditTripFragment";
    public static final String TRIP_IDS = "TRIP_IDS";
    /**
     * Null when no ids were passed in the arguments.
     */
    public Set<String> mBulkEditTripIds;

    public static EditTripFragment newInstance(String[] tripIds) {
        Bundle bundle = new Bundle();
        bundle.putStringArray(TRIP_IDS, tripIds);
        EditTripFragment dialogFragment = new EditTripFragment();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Lets the adapter report the tapped mode back to this fragment.
     */
    public interface ITripTypeClickListener {
        void onTripTypeClicked(UserTransportationMode userTransportationMode);
    }

    private void setAdapter() {
        mModel.getConfiguration().getActiveDriveDetector();
        String[] transportationModeStrings;
        TypedArray transportationModeIcons;
        List<UserTransportationMode> transportationModes;
        transportationModeStrings = getResources().getStringArray(R.array.user_transportation_modes_tag_only);
        transportationModeIcons = getResources().obtainTypedArray(R.array.user_transportation_color_icons_tag_only);
        // AUTO mode is not offered
        transportationModes = Arrays.asList(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER);


        TripTypeAdapter tripTypeAdapter = new TripTypeAdapter(requireContext(), Arrays.asList(transportationModeStrings), transportationModeIcons, transportationModes, false, new ITripTypeClickListener() {
            @Override
            public void onTripTypeClicked(UserTransportationMode userTransportationMode) {
                setTripType(userTransportationMode);
            }
        });
        // mFragmentView exists only once the view has been created, which is why setAdapter runs
        // from onActivityCreated.
        RecyclerView recyclerView = mFragmentView.findViewById(R.id.trans_mode_list);
        recyclerView.setAdapter(tripTypeAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

    }

    private void setTripType(UserTransportationMode userTransportationMode) {
        // With no ids nothing is saved and the problem is only logged; the screen still closes
        // below.
        if (mBulkEditTripIds != null) {
            this.getModel().getTripManager().setUserTransportationMode(mBulkEditTripIds, userTransportationMode);
        } else {
            CLog.e(TAG, "mBulkEditTripIds was null, please resolve this issue");
        }

        // Back navigation closes the screen after any choice, whether or not anything was saved.
        mActivity.onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, which the fragment lifecycle runs before the view is created.
        mLayoutResId = R.layout.fragment_edit_trip_type;
        mTitleResId = R.string.dialog_trip_edit_title;

        Bundle args = getArguments();

        if (args != null) {
            String[] tripIds = args.getStringArray(TRIP_IDS);

            if (tripIds != null) {
                // The set drops duplicate ids: ["a", "b", "a"] becomes {"a", "b"}, so each trip is
                // updated once.
                mBulkEditTripIds = new HashSet<>(Arrays.asList(tripIds));
            }
        }

    }
}
