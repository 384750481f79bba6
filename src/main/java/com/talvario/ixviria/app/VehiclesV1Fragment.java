/*
 * Lists vehicle tags and lets the user edit a vehicle's nickname or its four-part registration
 * through dialogs. Each resume asks the vehicle tags manager to pull vehicles, and the result
 * comes back to the Otto @Subscribe handler onVehiclesChanged, which refills the adapter. Edits
 * are sent through the V1 manager's upsertVehicle. The UpsertVehicleV1Response that follows
 * triggers another pull, so rows are redrawn from the pulled data rather than from the text just
 * typed. Four boolean resources read in onActivityCreated decide which row fields are shown and
 * which dialog a tap opens.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.regex.Pattern;

public class VehiclesV1Fragment extends DwFragment implements AdapterView.OnItemClickListener {

    public static String TAG = "VehiclesV1Fragment";

    public VehiclesAdapter mAdapter;
    public ProgressBar mLoadingView;
    public ListView mListView;
    /**
     * Set after the first empty result, so the "no vehicles" dialog appears at most once per
     * fragment instance. It is never reset, even after vehicles arrive.
     */
    public boolean mShowedNoVehiclesWarning = false;
    /**
     * This flag and the three below are read from resources in onActivityCreated and stay false
     * until then. getView and onItemClick both depend on them.
     */
    public boolean mIsNicknameEditable;
    public boolean mIsRegistrationEditable;
    public boolean mIsVinEditable;
    public boolean mUseRegistrationAsNickname;

    public static VehiclesV1Fragment newInstance() {
        VehiclesV1Fragment f = new VehiclesV1Fragment();
        CLog.v(TAG, "VehiclesV1Fragment newInstance");
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Resources res = getResources();

        mIsNicknameEditable = res.getBoolean(R.bool.isVehicleNicknameEditable);
        mIsRegistrationEditable = res.getBoolean(R.bool.isVehicleRegistrationEditable);
        mIsVinEditable = res.getBoolean(R.bool.isVehicleVinEditable);
        mUseRegistrationAsNickname = res.getBoolean(R.bool.enableTagUseRegistrationAsNickname);

        // The adapter starts empty. Rows appear only after onVehiclesChanged receives a
        // successful, non-empty response.
        mAdapter = new VehiclesAdapter(mActivity);
        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.vehiclesListLoading);
        mListView = (ListView) mFragmentView.findViewById(R.id.vehiclesList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mFragmentView.findViewById(R.id.vehiclesAddNewTag).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(false));
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicles_v1;
        mTitleResId = R.string.menu_vehicles;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        CLog.v(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_tag_diagnostics, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tag_diagnostics) {
            mActivity.showFragment(TagDiagnosticsFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulling on every resume with no delay refreshes the list when the user returns from the
        // add-tag flow or diagnostics. The answer arrives in onVehiclesChanged.
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        public TextView mac;
        public TextView nickname;
        public TextView registration;
        public TextView vin;
        public ProgressBar loading;
    }

    public class VehiclesAdapter extends ArrayAdapter<Vehicle> {

        public final LayoutInflater mInflater;
        public final Context mContext;

        public VehiclesAdapter(Context context) {
            super(context, R.layout.vehicle_v1_item);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vehicle_v1_item, null);
                holder = new ViewHolder();
                holder.mac = (TextView) convertView.findViewById(R.id.vehicleMac);
                holder.nickname = (TextView) convertView.findViewById(R.id.vehicleNickname);
                holder.registration = (TextView) convertView.findViewById(R.id.vehicleRegistration);
                holder.vin = (TextView) convertView.findViewById(R.id.vehicleVIN);
                holder.loading = (ProgressBar) convertView.findViewById(R.id.vehicleEditLoading);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Vehicle vehicleInfo = getItem(position);
            // The resource string is a format pattern, filled in here with the tag's MAC address.
            String tagTitle = String.format(mContext.getString(R.string.tagVehicleTagId), vehicleInfo.tagMacAddress);
            holder.mac.setText(tagTitle);

            // NICKNAME
            CLog.v(TAG, "nickname " + vehicleInfo.nickname);
            String nickname = vehicleInfo.nickname;
            if (nickname == null) {
                if (mIsNicknameEditable) {
                    holder.nickname.setText(mContext.getString(R.string.vehicleNoNickname));
                } else {
                    holder.nickname.setVisibility(View.GONE);
                }
            } else {
                if (mIsNicknameEditable) {
                    holder.nickname.setText(nickname);
                    holder.nickname.setVisibility(View.VISIBLE);
                } else {
                    holder.nickname.setVisibility(View.GONE);
                }
            }

            // REGISTRATION
            CLog.v(TAG, "registration " + vehicleInfo.registration);
            String registration = vehicleInfo.registration;

            if (registration == null) {
                if (mIsRegistrationEditable) {
                   holder.registration.setText(mContext.getString(R.string.vehicleNoRegistration));
                } else {
                    holder.registration.setVisibility(View.GONE);
                }
            } else {
                if (mIsRegistrationEditable) {
                    // Registrations are stored as four parts joined by "|", and the pipes are
                    // stripped for display. For example, "AB|12|CD|34" shows as "AB12CD34".
                    holder.registration.setText(registration.replace("|", ""));
                    holder.registration.setVisibility(View.VISIBLE);
                } else {
                    holder.registration.setVisibility(View.GONE);
                }
            }

            // VIN
            CLog.v(TAG, "vin " + vehicleInfo.vin);
            String vin = vehicleInfo.vin;

            // Unlike nickname and registration, an empty VIN also counts as missing and gets the
            // placeholder.
            if (vin == null || vin.isEmpty()) {
                if (mIsVinEditable) {
                    holder.vin.setText(mContext.getString(R.string.vehicleNoVin));
                } else {
                    holder.vin.setVisibility(View.GONE);
                }
            } else {
                if (mIsVinEditable) {
                    String vinTitle = String.format(mContext.getString(R.string.tagVehicleVin), vehicleInfo.vin);
                    holder.vin.setText(vinTitle);
                    holder.vin.setVisibility(View.VISIBLE);
                } else {
                    holder.vin.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The nickname dialog takes priority whenever nickname editing or registration-as-nickname
        // is enabled. Otherwise the registration dialog opens if registration is editable. If
        // neither applies, the tap does nothing.
        Vehicle vehicleInfo = mAdapter.getItem(position);
        CLog.d(TAG, "user clicked " + vehicleInfo);
        if (mIsNicknameEditable || mUseRegistrationAsNickname) {
            editNickname(vehicleInfo);
        } else if (mIsRegistrationEditable) {
            editRegistration(vehicleInfo);
        }
    }

    /**
     * Shows a single text field in a dialog. A non-empty entry is sent as an upsert for this
     * vehicle's tag MAC address; empty input sends nothing.
     */
    public void editNickname(final Vehicle vehicleInfo) {
        final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.vehicle_tag_link_dialog, (ViewGroup) mFragmentView, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(R.string.tagLinkDialogTitle)
                .setView(dialogView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String inputText = ((EditText) dialogView.findViewById(R.id.tagLinkDialogEditText))
                                                                 .getText().toString();

                        if (! inputText.isEmpty()) {
                            // With mUseRegistrationAsNickname, the text goes in the fourth request
                            // argument with the second left null. The fourth is where
                            // editRegistration puts the joined registration. Otherwise the text
                            // goes in the second argument, which is where editRegistration passes
                            // the nickname.
                            if (mUseRegistrationAsNickname) {
                                mModel.getVehicleTagsManagerV1().upsertVehicle(true, new UpsertVehicleV1Request(vehicleInfo.tagMacAddress, null, null, inputText), null);
                            } else {
                                mModel.getVehicleTagsManagerV1().upsertVehicle(true, new UpsertVehicleV1Request(vehicleInfo.tagMacAddress, inputText, null, null), null);
                            }
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void editRegistration(final Vehicle vehicleInfo) {
        // Shows four registration fields. After the dialog is shown, they are prefilled from the
        // stored registration when it splits into exactly four parts.
        final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.vehicle_registration_dialog, (ViewGroup) mFragmentView, false);
        final EditText registration1 = (EditText) dialogView.findViewById(R.id.enableTagRegistrationField1);
        final EditText registration2 = (EditText) dialogView.findViewById(R.id.enableTagRegistrationField2);
        final EditText registration3 = (EditText) dialogView.findViewById(R.id.enableTagRegistrationField3);
        final EditText registration4 = (EditText) dialogView.findViewById(R.id.enableTagRegistrationField4);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(R.string.enableTagRegistrationTitle)
                .setView(dialogView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        boolean isRegistrationValid = true;

                        // Every part must be non-blank after trimming. If any is blank, nothing is
                        // sent.
                        if (registration1.getText().toString().trim().length() <= 0 ||
                            registration2.getText().toString().trim().length() <= 0 ||
                            registration3.getText().toString().trim().length() <= 0 ||
                            registration4.getText().toString().trim().length() <= 0) {
                            isRegistrationValid = false;
                        }

                        if (isRegistrationValid) {
                            // The trimmed parts are joined with "|". For example, " AB", "12", "CD
                            // " and "34" give "AB|12|CD|34", the format that getView strips and
                            // the prefill below splits.
                            String inputText = registration1.getText().toString().trim()
                                               + "|" +registration2.getText().toString().trim()
                                               + "|" + registration3.getText().toString().trim()
                                               + "|" + registration4.getText().toString().trim();
                            // The vehicle's current nickname is sent along with the new
                            // registration.
                            mModel.getVehicleTagsManagerV1().upsertVehicle(true, new UpsertVehicleV1Request(vehicleInfo.tagMacAddress, vehicleInfo.nickname, null, inputText), null);
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        if (vehicleInfo.registration != null && vehicleInfo.registration.contains("|")) {
            // Pattern.quote is needed because a bare "|" is regex alternation. "AB|12|CD|34"
            // yields four parts. String.split drops trailing empty strings, so "AB|12|CD|" yields
            // three, which leaves the fields empty and logs an error.
            String[] registration = vehicleInfo.registration.split(Pattern.quote("|"));
            if (registration.length == 4) {
                registration1.setText(registration[0]);
                registration2.setText(registration[1]);
                registration3.setText(registration[2]);
                registration4.setText(registration[3]);
            } else {
                CLog.e(TAG, "vehicle registration contained unexpected parts: " + vehicleInfo);
            }
        }
    }

    @Subscribe
    public void onVehiclesChanged(Vehicles response) {
        CLog.v(TAG, "onVehiclesChanged " + response);
        mLoadingView.setVisibility(View.GONE);
        if (!response.isSuccess) {
            mActivity.showDialog(R.string.network_error_title, R.string.vehiclesNetworkErrorBody, false);
            return;
        }

        List<Vehicle> vehicles = response.vehicles;
        if (vehicles == null || vehicles.size() == 0) {
            if (!mShowedNoVehiclesWarning) {
                mActivity.showDialog(R.string.vehiclesNoDataTitle, R.string.vehiclesNoDataBody, false);
            }
            mShowedNoVehiclesWarning = true;
            return;
        }

        // Clearing first makes addAll replace the rows rather than append to them.
        // notifyDataSetChanged then redraws the list.
        mAdapter.clear();
        mAdapter.addAll(response.vehicles);
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onUpsertVehicle(UpsertVehicleV1Response response) {
        CLog.v(TAG, "onUpsertVehicle " + response);
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
    }
}
