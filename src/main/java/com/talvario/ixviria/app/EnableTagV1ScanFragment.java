/*
 * Lists tags found by a scan and links the chosen one to a vehicle built from the nickname, VIN
 * and registration passed in the arguments. The scan runs from onResume to onPause through the
 * model's tag manager. Scan results, link-state replies and upsert replies arrive as Otto events
 * that update the list or show dialogs. Tapping an unlinked tag sends an upsert, while tapping a
 * tag already linked with a nickname or registration skips straight on. A successful upsert and
 * such a tap both end in linkOkContinue, which opens the install step.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.ErrorCodeToErrorMessage;
import com.talvario.ixviria.widgets.BluetoothWarningTextView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.ScannedTagV1;
import com.talvario.sdk.types.ScannedTagsV1;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;

import com.squareup.otto.Subscribe;

import java.util.List;

public class EnableTagV1ScanFragment extends DwFragment
                     implements AdapterView.OnItemClickListener {

    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public static final String ARG_NICKNAME = "nickname";
    public static final String ARG_REGISTRATION = "registration";
    public static final String ARG_VIN = "vin";
    public static String TAG = EnableTagV1ScanFragment.class.getSimpleName();
    public BluetoothWarningTextView mBtWarningTextView;
    public ListView mListView;

    public ScannedTagAdapter mAdapter;
    public boolean mIsNavigationDisabled;


    /**
     * Nickname, VIN and registration may each be null, depending on which earlier screen built
     * this fragment; they are read back only when a tag is tapped.
     */
    public static EnableTagV1ScanFragment newInstance(boolean isNavigationDisabled, String nickname, String vin, String registration) {
        EnableTagV1ScanFragment fragment = new EnableTagV1ScanFragment();
        CLog.v(TAG, "EnableTagScanFragment newInstance");
        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putString(ARG_VIN, vin);
        args.putString(ARG_REGISTRATION, registration);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        return fragment;
        // scan is done from onResume

    }

    /**
     * Holds the row's text view so that getView can skip findViewById on recycled rows.
     */
    public static class ViewHolder {
        public TextView mac;
    }

    /**
     * Shared exit of this step, used after a successful upsert and when an already-linked tag with
     * a nickname or registration is chosen.
     */
    public void linkOkContinue() {
        mActivity.showFragment(
             EnableTagV1InstallFragment.TAG,
             EnableTagV1InstallFragment.newInstance(mIsNavigationDisabled));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);
        mBtWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.enableTagBluetoothWarning);

        // The adapter starts empty and is filled only by onScannedTagsChanged.
        mAdapter = new ScannedTagAdapter(mActivity);

        mListView = (ListView) mFragmentView.findViewById(R.id.enableTagsList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Subscribe
    public void onBluetoothStateChanged(Device.BluetoothState state) {
        CLog.v(TAG, "onBluetoothStateChanged " + state);
        mBtWarningTextView.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_enable_tag_v1_scan;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Follows the same three cases as the row labels in getView. An unlinked tag is linked by
        // an upsert. A linked tag with neither nickname nor registration shows the link-failed
        // dialog. Any other linked tag moves on without a new request.
        ScannedTagV1 tag = mAdapter.getItem(position);
        CLog.d(TAG, "user clicked " + tag);

        String nickname = getArguments().getString(ARG_NICKNAME);
        String registration = getArguments().getString(ARG_REGISTRATION);
        String vin = getArguments().getString(ARG_VIN);

        if (!tag.isLinked) {
            UpsertVehicleV1Request req = new UpsertVehicleV1Request(tag.mac, nickname, vin, registration);
            // Nothing continues here; the flow waits for the UpsertVehicleV1Response event handled
            // in onUpsertVehicle.
            mModel.getVehicleTagsManagerV1().upsertVehicle(false, req, null);
        } else if(tag.nickname == null && tag.registration == null){
            mActivity.showDialog(R.string.tagLinkFailedTitle, R.string.tagLinkFailedBody, false);
        } else {
            CLog.i(TAG, "User selected already-linked tag " + tag.mac);
            linkOkContinue();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan started in onResume so it does not keep running while the screen is
        // paused.
        mModel.getVehicleTagsManagerV1().stopTagScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        mModel.getVehicleTagsManagerV1().startTagScan(true);
        mBtWarningTextView.refresh();
    }

    @Subscribe
    public void onScannedTagsChanged(ScannedTagsV1 tagsResult) {
        CLog.v(TAG, "onScannedTagsChanged " + tagsResult);

        // Clears first so that a result with a null or empty list empties the view instead of
        // leaving old tags shown.
        mAdapter.clear();

        List<ScannedTagV1> tags = tagsResult.tags;
        if (tags != null && tags.size() > 0) {
            mAdapter.addAll(tagsResult.tags);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onTagsLinkStateResponse(TagsLinkStateResponse tagsLinkStateResponse) {
        CLog.v(TAG,"onTagsLinkStateResponse " + tagsLinkStateResponse);
        // Only failures are handled; a successful link-state reply changes nothing on this screen.
        if (!tagsLinkStateResponse.isSuccess) {
            mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, false);
        }
    }

    @Subscribe
    public void onUpsertVehicle(UpsertVehicleV1Response response) {
        CLog.v(TAG,"onAddVehicle " + response);
        // On success a dialog with a single button leads to linkOkContinue. Touching outside is
        // disabled so a stray tap cannot close the dialog without moving on.
        if (response.isSuccess) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            AlertDialog dialog = builder.setTitle(R.string.tagLinkSuccessTitle)
                    .setMessage(R.string.tagLinkSuccessBody)
                    .setPositiveButton(
                    R.string.enableTagScanSuccessButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            linkOkContinue();
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // On failure, ErrorCodeToErrorMessage gets the response and the app-server error
            // strings to build the dialog shown to the user.
            new ErrorCodeToErrorMessage<>(TAG)
                    .showErrorInDialog
                    (
                            mActivity,
                            response,
                            R.array.appserver_error_code_strings,
                            R.string.ok,
                            R.string.tagLinkFailedTitle,
                            R.string.network_error_body
                    );
        }
    }

    /**
     * Array adapter over scanned tags that draws each tag as a single text line.
     */
    public class ScannedTagAdapter extends ArrayAdapter<ScannedTagV1> {
        public final LayoutInflater mInflater;
        public final Context mContext;

        public ScannedTagAdapter(Context context) {
            super(context, R.layout.enable_tag_scan_item);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent; the ViewHolder is stored in the view's tag so reused
                // rows can fetch it.
                convertView = mInflater.inflate(R.layout.enable_tag_scan_item, null);
                holder = new ViewHolder();
                holder.mac = (TextView) convertView.findViewById(R.id.tagMac);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ScannedTagV1 tag = getItem(position);

            String mac = String.format(mContext.getString(R.string.tagVehicleTagId), tag.mac);
            String s = mac;
            // Example: a tag with nickname "Van" and registration "AB|12|CD|3456" shows the
            // formatted id followed by " - Van AB12CD3456". With only a registration, the nickname
            // part is left out.
            if (!tag.isLinked) {
                s = s + mContext.getString(R.string.tagVehicleTagIsUnlinked);
            } else if (tag.nickname == null && tag.registration == null) {
                s = s + mContext.getString(R.string.tagVehicleTagIsLinked);
            } else {
                s = s + " - " +
                        (tag.nickname != null ? tag.nickname + " " : "") +
                        (tag.registration != null ? tag.registration.replace("|","") : "");
            }
            holder.mac.setText(s);

            return convertView;
        }

    }

}
