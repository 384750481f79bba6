/*
 * Screen for the app's dark state, with links to the terms and an email contact form, a button
 * that deregisters the device, and a location permission check on each resume. onCreate sets the
 * layout, title and analytics fields, and onActivityCreated wires the buttons. When the user is
 * authenticated, onResume forces a vehicle pull for the tag drive detector and may move to a tag
 * setup screen based on the result. Deregistering goes through a confirmation dialog. The dialog
 * logs an analytics value of 1 for confirm and -1 for cancel; -1 is also logged when there is no
 * network.
 */
package com.talvario.ixviria.darkmode;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.ContactUsByEmailFragment;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.EnableTagV1StartFragment;
import com.talvario.ixviria.app.TermsAndConditionsViewFragment;
import com.talvario.ixviria.app.VehiclesFragment;
import com.talvario.ixviria.types.FeedbackSource;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

public class DarkFragment extends DwFragment {

    public static final String TAG = "DarkFragment";
    public Button mDeregisterButton;

    /**
     * Returns true only when the system would show a rationale for every permission in the array.
     * One false makes the result false, and an empty array gives true. For example, fine true and
     * coarse false returns false, which sends onResume to the settings screen.
     */
    private boolean checkAllPermissions(String[] permissions) {
        boolean check = true;
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission))
                check = false;
        }
        return check;
    }


    private void displayEnableTag(Vehicles vehicles) {
        // A failed pull is ignored unless it still carries cached data, so a network error alone
        // never changes screens.
        if (!vehicles.isSuccess && !vehicles.isCached()) {
            CLog.v(TAG, "displayEnableTag: ignoring network failure");
        } else {
            // The tag flow is chosen by a boolean resource, so it is fixed by the build's
            // resources rather than at runtime.
            boolean useTagLinkingV1 = getResources().getBoolean(R.bool.useTagLinkingV1);

            if (null != vehicles.vehicles && 0 != vehicles.vehicles.size()) {
                // Without V1 linking, vehicles are counted by whether tagMacAddress is set. With 3
                // vehicles and 2 MACs, 2 != 3 and the vehicles screen opens; if every vehicle has
                // a MAC, nothing happens.
                if (!useTagLinkingV1) {
                    int iOriginalSize = vehicles.vehicles.size();
                    int iNumWithMac = 0;
                    for (Vehicle vehicle : vehicles.vehicles) {
                        if (null != vehicle.tagMacAddress) {
                            ++iNumWithMac;
                        }
                    }
                    if (iNumWithMac != iOriginalSize) {
                        mActivity.showFragment(VehiclesFragment.TAG, VehiclesFragment.newInstance(true));
                    }
                }
            } else {
                // With a null or empty vehicle list, only the V1 flow opens its start screen;
                // otherwise nothing happens.
                if (useTagLinkingV1) {
                    mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(true));
                }
            }
        }
    }


    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment DarkFragment.
     */
    public static DarkFragment newInstance() {
        DarkFragment fragment = new DarkFragment();
        CLog.v(TAG, "DarkFragment newInstance");
        return fragment;
    }

    public DarkFragment() {
        // Required empty public constructor
    }


    /**
     * Touches mDeregisterButton, so it must run only after onActivityCreated has assigned it.
     */
    public void confirmDeregister() {
        if (isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_TITLE", R.string.deregister, true))
                    .setMessage(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION", R.string.deregisterContent, true))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // isAdded guards getString, which needs an attached context. When
                            // detached, the analytics event is skipped, but deregistration still
                            // proceeds.
                            if (isAdded()) {
                                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_deregister_confirm), 1);
                            } else {
                                CLog.w(TAG, "The fragment is not currently added");
                            }

                            // Disabled before the request so it cannot be pressed again while
                            // deregistration runs; nothing in this class enables it again.
                            mDeregisterButton.setEnabled(false);
                            mModel.getAccountManager().deregisterDevice(null);
                        }
                    });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInteface, int id) {
                    if (isAdded()) {
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_deregister_confirm), -1);
                    } else {
                        CLog.w(TAG, "The fragment is not currently added");
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            // Without network no confirmation is shown. An error dialog appears and the attempt is
            // logged as -1, the same value as Cancel.
            mActivity.showDialog(R.string.deregister, R.string.network_error_body, true);
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_deregister_confirm), -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        mFragmentView.findViewById(R.id.termsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
            }
        });

        mFragmentView.findViewById(R.id.darkEmailUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_email));
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
            }
        });

        // Kept in a field so the dialog's OK handler can disable it later.
        mDeregisterButton = mFragmentView.findViewById(R.id.darkSignOut);
        mDeregisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeregister();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Inherited fields are set here, so mTitleResId holds its value before onResume reads it.
        mLayoutResId = R.layout.fragment_dark;
        mTitleResId = R.string.app_name;
        mAnalyticsTitle = getString(R.string.analytics_dark);
    }

    @Override
    public void onResume() {
        int androidVersion = Build.VERSION.SDK_INT;
        super.onResume();

        // An unauthenticated user returns early, skipping the title, setCurrentFragment and the
        // location permission check below.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        } else {
            DriveDetectorType detectorType = mModel.getConfiguration().getActiveDriveDetector();

            if (detectorType == DriveDetectorType.TAG) {
                // Delay.FORCED asks for an immediate pull, and the result arrives later through
                // post. isAdded is checked there because the fragment may be detached by then.
                mModel.getVehicleTagsManager().pullVehicles(Delay.FORCED, new QueuedNetworkCallback<Vehicles>() {

                    @Override
                    public void post(Vehicles vehicles) {
                        if (isAdded()) {
                            displayEnableTag(vehicles);
                        } else {
                            CLog.w(TAG, "The fragment is not currently added");
                        }
                    }

                    // The enqueued, skipped and deauthorized outcomes are ignored.
                    @Override
                    public void enqueued() {
                    }

                    @Override
                    public void skipped() {

                    }

                    @Override
                    public void deauthorized(Vehicles vehicles) {

                    }
                });
            }

        }

        setFragmentTitle(mTitleResId);
        mActivity.setCurrentFragment(this);

        // missing location permissions: request them again, or send the user to the app settings
        if ((ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || ((ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) && androidVersion >= Build.VERSION_CODES.Q)) {
            String[] permissions;
            if (androidVersion >= Build.VERSION_CODES.Q) {
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            } else {
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            }

            // On Android 11 and later, only fine and coarse location are requested, and only when
            // both would show a rationale. shouldShowRequestPermissionRationale is false both
            // before the first request and after a permanent denial, so both cases open the app
            // details settings screen instead.
            if (androidVersion >= Build.VERSION_CODES.R) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                } else {
                    // Opens this app's page in system settings, using request code 1223 for any
                    // result.
                    startActivityForResult(new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null)), 1223);
                }
            } else {
                // Below Android 11, the whole array is requested when every entry would show a
                // rationale; on Android 10 that array includes background location. Otherwise the
                // settings screen opens.
                if (checkAllPermissions(permissions)) {
                    // 200 is the request code under which the activity receives the permission
                    // result.
                    ActivityCompat.requestPermissions(mActivity, permissions, 200);
                } else {
                    startActivityForResult(new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null)), 1223);
                }
            }
        }
    }
}
