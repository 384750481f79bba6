/*
 * Shows one vehicle's details and its sensor tag, and starts linking a tag. newInstance stores the
 * vehicle as a parcelable argument; onActivityCreated reads it back and fills labelled rows
 * through bindDetailRow. It looks up the tag summary by the vehicle's tag MAC address and shows
 * "-" for each tag field when none is found. onRequestPermissionsResult calls
 * checkBluetoothAndLink when fine location is granted for request code 105, and that method either
 * asks for Bluetooth or opens the tag-scan fragment. onResume sets the action bar title from the
 * vehicle's name fields.
 */
package app.ixviria.screens;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.LinkTagScanFragment;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VehicleDetailFragment2 extends DwFragment {

    /**
     * Set in onActivityCreated from the arguments; onResume reads it, so it relies on that call
     * happening first.
     */
    public Vehicle vehicle;
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Day-month-year pattern in the default locale, used only for the tag's last-connection time.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    /**
     * onActivityCreated expects the "vehicle" argument stored here, so the fragment should be
     * created through this method.
     */
    public static VehicleDetailFragment2 newInstance(Vehicle vehicle) {
        VehicleDetailFragment2 fragment = new VehicleDetailFragment2();
        CLog.v("VehicleDetailFragment", "VehicleDetailFragment newInstance");
        Bundle args = new Bundle();
        args.putParcelable("vehicle", vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        vehicle = getArguments().getParcelable("vehicle");

        Typeface typeface = FontUtils.getSansTypeface(mActivity);
        Typeface typefaceBold = FontUtils.getSansBoldTypeface(mActivity);

        View view = mFragmentView.findViewById(R.id.registration);
        bindDetailRow(view, R.string.vehicle_detail_registration, vehicle.registration, typeface);
        view = mFragmentView.findViewById(R.id.make);
        bindDetailRow(view, R.string.vehicle_detail_make, vehicle.make, typeface);
        view = mFragmentView.findViewById(R.id.model);
        bindDetailRow(view, R.string.vehicle_detail_model, vehicle.model, typeface);

        TextView vehicleInfoTitle = (TextView) mFragmentView.findViewById(R.id.vehicle_info_title);
        TextView sensorInfoTitle = (TextView) mFragmentView.findViewById(R.id.sensor_info_title);
        TextView linkSensor = (TextView) mFragmentView.findViewById(R.id.link_sensor);
        TextView helpTitle = (TextView) mFragmentView.findViewById(R.id.help_title);
        TextView helpMessage = (TextView) mFragmentView.findViewById(R.id.help_message);

        vehicleInfoTitle.setTypeface(typefaceBold);
        sensorInfoTitle.setTypeface(typefaceBold);
        linkSensor.setTypeface(typefaceBold);
        helpTitle.setTypeface(typefaceBold);
        helpMessage.setTypeface(typeface);

        TextView getHelp = (TextView) mFragmentView.findViewById(R.id.get_help);
        getHelp.setTypeface(typefaceBold);
        getHelp.setOnClickListener(new ShowHelpClickListener(this));

        TagStatusManager tm = TagStatusManager.get(mActivity);
        // tag may be null, and each tag row below then falls back to "-".
        TagSummary tag = tm.getTagSummary(vehicle.tagMacAddress);

        // The button text depends only on whether the vehicle has a tag MAC address, not on
        // whether a tag summary was found.
        linkSensor.setText(TextUtils.isEmpty(vehicle.tagMacAddress) ? R.string.vehicles_detail_link_sensor
                : R.string.vehicles_detail_replace_sensor);

        view = mFragmentView.findViewById(R.id.mac);
        String value;
        if (tag != null && !TextUtils.isEmpty(tag.mac)) {
            value = tag.mac;
        } else {
            value = "-";
        }
        bindDetailRow(view, R.string.tag_detail_mac, value, typeface);

        view = mFragmentView.findViewById(R.id.status);
        bindDetailRow(view, R.string.tag_detail_status, tag != null? getString(tag.isConnected ? R.string.tag_detail_connected
                : R.string.tag_detail_not_connected) : "-", typeface);
        view = mFragmentView.findViewById(R.id.last_connected);
        // lastConnectionTs is passed to Date, which treats it as milliseconds since the epoch.
        bindDetailRow(view, R.string.tag_detail_last_connected, tag != null? dateFormat.format(new Date(tag.lastConnectionTs)) : "-", typeface);
        view = mFragmentView.findViewById(R.id.version);
        bindDetailRow(view, R.string.tag_detail_version, tag != null? tag.getVersion() : "-", typeface);
        view = mFragmentView.findViewById(R.id.battery);
        value = "-";
        if (tag != null) {
            int batteryLevel = tag.batteryLevel;
            int resId;
            // Levels 21 to 100 count as good, 0 to 20 as poor, and anything else, such as -1 or
            // 150, as unknown. Each format string receives the raw level, so a level of 15 gives
            // the poor text filled with 15.
            if (batteryLevel > 20 && batteryLevel <= 100) {
                resId = R.string.tag_detail_battery_value_good;
            } else if (batteryLevel <= 20 && batteryLevel >= 0) {
                resId = R.string.tag_detail_battery_value_poor;
            } else {
                resId = R.string.tag_detail_battery_value_unknown;
            }
            value = String.format(getString(resId), batteryLevel);
        }
        bindDetailRow(view, R.string.tag_detail_battery, value, typeface);

        linkSensor.setOnClickListener(new LocationPermissionClickListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicle_detail_new;
        mTitleResId = R.string.menu_vehicles;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and first result are checked, and the flow continues only when
        // that entry is fine location and granted. A denial does nothing.
        if (requestCode == 105 && permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkBluetoothAndLink();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title falls back in order: make and model joined by a space, then registration, then
        // nickname, else an empty string. For example, make "X" with a null model gives "X"; null
        // make and model with registration "AB1" gives "AB1".
        StringBuilder sb = new StringBuilder();
        if (vehicle.make != null) {
            sb.append(vehicle.make);
        }
        if (vehicle.model != null) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(vehicle.model);
        }
        if (sb.length() == 0) {
            if (vehicle.registration != null && !vehicle.registration.isEmpty()) {
                sb.append(vehicle.registration);
            }
        }
        if (sb.length() == 0) {
            if (vehicle.nickname != null && !vehicle.nickname.isEmpty()) {
                sb.append(vehicle.nickname);
            }
        }
        String name = sb.toString();
        mActivity.setActionBarTitle(name);
    }

    /**
     * A device with no Bluetooth adapter (null) or with Bluetooth off gets a dialog. Its positive
     * button goes to LinkTagScanDialogListener and its negative button to BackPressDialogListener.
     * Otherwise the tag-link fragment opens with the vehicle's short id and registration.
     */
    public final void checkBluetoothAndLink() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
            alertDialog
                    .setTitle(R.string.need_bluetooth_title)
                    .setMessage(R.string.need_bluetooth_message)
                    .setPositiveButton(R.string.switch_on,
                            new LinkTagScanDialogListener(this))
                    .setNegativeButton(R.string.dismiss,
                            new BackPressDialogListener(this));
            // Not cancelable, so the user has to choose one of the two buttons.
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            mActivity.showFragment(LinkTagScanFragment.TAG, VehicleTagLinkFragment.newInstance2(vehicle.shortVehicleId, vehicle.registration));
        }
    }

    /**
     * Fills one detail row: the title comes from the resource and the body from value, with "-"
     * for a null or empty value, both in the given typeface.
     */
    public final void bindDetailRow(View view, int titleId, String value,
                               Typeface typeface) {
        TextView title = (TextView)view.findViewById(R.id.title);
        TextView body = (TextView)view.findViewById(R.id.body);
        title.setTypeface(typeface);
        body.setTypeface(typeface);
        title.setText(titleId);
        body.setText(TextUtils.isEmpty(value) ? "-" : value);
    }
}
