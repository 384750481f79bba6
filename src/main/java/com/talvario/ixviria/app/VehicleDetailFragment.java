/*
 * Shows one vehicle's details and, when a tag summary exists for it, the tag's MAC, connection
 * status, last connection time, version and battery level. newInstance packs the vehicle as a
 * Parcelable argument, and onActivityCreated reads it back and fills each label/value row through
 * setRow, which hides rows with no value. The tag section comes from TagStatusManager, keyed by
 * the vehicle's tag MAC address; when there is no summary, the section is hidden and the action
 * button is relabelled. onResume builds the action bar title from the vehicle field set earlier in
 * onActivityCreated.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class VehicleDetailFragment extends DwFragment {
    public final static String ARG_VEHICLE = "vehicle";
    public static String TAG = VehicleDetailFragment.class.getSimpleName();

    /**
     * Assigned in onActivityCreated and null before then, so onResume and the button's click
     * handler rely on that method having run first.
     */
    public Vehicle v;

    /**
     * Short date and time format in the device's default locale. It is built in onCreate so it
     * exists before onActivityCreated formats the last connection time.
     */
    private DateFormat mDateTimeFormatter;

    public VehicleDetailFragment() {
        super();
    }

    /**
     * Picks a label by range and formats it with the percentage as the argument: above 20 up to
     * 100 is good, 0 to 20 is poor, and anything else (negative or above 100) is unknown. For
     * example, 55 gives the good string, 20 the poor one and -1 the unknown one.
     */
    private String getBatteryLevel(int batteryLevelPercent)  {
        int strId;
        if (batteryLevelPercent > 20 && batteryLevelPercent <= 100) {
            strId = R.string.tag_detail_battery_value_good;
        } else if (batteryLevelPercent <= 20 && batteryLevelPercent >= 0) {
            strId = R.string.tag_detail_battery_value_poor;
        } else {
            strId = R.string.tag_detail_battery_value_unknown;
        }
        String batPercentageStr = getString(strId);
        return String.format(batPercentageStr, batteryLevelPercent);
    }

    /**
     * The vehicle is stored under ARG_VEHICLE, which is the key onActivityCreated reads it back
     * from.
     */
    public static VehicleDetailFragment newInstance(Vehicle vehicle) {
        VehicleDetailFragment fragment = new VehicleDetailFragment();
        CLog.v(TAG, "VehicleDetailFragment newInstance");

        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the row when the body is null or empty, so a missing field leaves no blank line.
     * Otherwise it fills the row's title and body views and makes the row visible again.
     */
    private void setRow(View row, int titleStringId, String body) {
        if (body == null || body.isEmpty()) {
            row.setVisibility(View.GONE);
        } else {
            ((TextView) row.findViewById(R.id.title)).setText(titleStringId);
            ((TextView) row.findViewById(R.id.body)).setText(body);
            row.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // Expects the arguments set by newInstance; this fragment has no other source for the
        // vehicle.
        v = arguments.getParcelable(ARG_VEHICLE);

        setRow(mFragmentView.findViewById(R.id.registration), R.string.vehicle_detail_registration, v.registration);
        setRow(mFragmentView.findViewById(R.id.nickname), R.string.vehicle_detail_nickname, v.nickname);
        setRow(mFragmentView.findViewById(R.id.make), R.string.vehicle_detail_make, v.make);
        setRow(mFragmentView.findViewById(R.id.model), R.string.vehicle_detail_model, v.model);

        ViewGroup tagLayout = mFragmentView.findViewById(R.id.tagLayout);
        Button setupOrChangeYourTagButton = mFragmentView.findViewById(R.id.button);

        setupOrChangeYourTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // shortVehicleId is read from the field when the button is tapped, not when the
                // listener is created.
                mActivity.showFragment(LinkTagScanFragment.TAG, LinkTagScanFragment.newInstance(v.shortVehicleId));
            }
        });

        // The code treats a null summary as "no linked tag" and takes the else branch below.
        TagSummary tagSummary = TagStatusManager.get(mActivity).getTagSummary(v.tagMacAddress);

        // If we have a tag linked then display the details
        if (tagSummary != null) {
            setupOrChangeYourTagButton.setText(R.string.vehicle_detail_button);

            View mac = mFragmentView.findViewById(R.id.mac);
            setRow(mac, R.string.tag_detail_mac, tagSummary.mac);

            View connected = mFragmentView.findViewById(R.id.status);
            setRow(connected, R.string.tag_detail_status, getString(tagSummary.isConnected ? R.string.tag_detail_connected : R.string.tag_detail_not_connected));

            View lastConnected = mFragmentView.findViewById(R.id.last_connected);
            // lastConnectionTs is used as milliseconds since the epoch and formatted with the
            // short date and time pattern from onCreate.
            setRow(lastConnected, R.string.tag_detail_last_connected, mDateTimeFormatter.format(new Date(tagSummary.lastConnectionTs)));

            View version = mFragmentView.findViewById(R.id.version);
            setRow(version, R.string.tag_detail_version, tagSummary.getVersion());

            View battery = mFragmentView.findViewById(R.id.battery);
            setRow(battery, R.string.tag_detail_battery, getBatteryLevel(tagSummary.batteryLevel));
            tagLayout.setVisibility(View.VISIBLE);
        } else {
            // if not, adjust to display a "link tag to vehicle" button
            setupOrChangeYourTagButton.setText(R.string.tagLinkVehicleLinkButton);
            tagLayout.setVisibility(View.GONE);
        }

        // If this is Vitality, hide the button
        boolean isVitality = getResources().getBoolean(R.bool.isVitalityFlavor);
        // Runs after both branches, so on this flavour the button stays hidden whether or not a
        // tag is linked.
        if (isVitality) {
            setupOrChangeYourTagButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and title resource ids are handed to the base class through its fields.
        mLayoutResId = R.layout.fragment_vehicle_detail;
        mTitleResId = R.string.menu_vehicles;
        mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Joins make and model with one space, and falls back to the registration and then the
        // nickname only when that gives nothing. For example, make Ford with no model gives
        // "Ford", no make with model Focus gives "Focus" with no leading space, and neither with
        // registration AB12 gives "AB12". An empty make counts as nothing too.
        StringBuilder sb = new StringBuilder();
        if (v.make != null) {
            sb.append(v.make);
        }
        if (v.model != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(v.model);
        }
        if (sb.length() == 0 && v.registration != null && !v.registration.isEmpty()) {
            sb.append(v.registration);
        }
        if (sb.length() == 0 && v.nickname != null && !v.nickname.isEmpty()) {
            sb.append(v.nickname);
        }
        mActivity.setActionBarTitle(sb.toString());
    }
}
