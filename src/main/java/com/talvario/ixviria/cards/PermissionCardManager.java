/*
 * Keeps the dashboard's warning banners in step with device, permission, tag and account state.
 * The constructor looks up every banner view once from the fragment view it is given.
 * onDashboardResumed hides the banners, registers the inner Subscriber on the Otto bus and
 * refreshes each banner. onDashboardPaused unregisters it and hides them again. While registered,
 * each bus event updates only the banners it affects. Callers separately ask for the low-battery
 * vehicle rows and the tag-linking banner.
 */
package com.talvario.ixviria.cards;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.VehiclesFragment;
import com.talvario.ixviria.widgets.ActivityRecognitionWarningTextView;
import com.talvario.ixviria.widgets.AutoRevokeWhiteListedTextView;
import com.talvario.ixviria.widgets.BatteryWarningTextView;
import com.talvario.ixviria.widgets.BluetoothWarningTextView;
import com.talvario.ixviria.widgets.BucketWarningTextView;
import com.talvario.ixviria.widgets.GpsWarningTextView;
import com.talvario.ixviria.widgets.InternetConnectionWarningTextView;
import com.talvario.ixviria.widgets.LocationPermissionWarningTextView;
import com.talvario.ixviria.widgets.TagConnectionStateTextView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriverSchedule;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.BatteryOptimizationUtils;

import app.listeners.cards.EnableTagClickListener;
import app.listeners.cards.OpenVehiclesClickListener;
import app.listeners.cards.SettingsTileClickListener;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class PermissionCardManager  {
    public static final String TAG = "PermissionCardManager";
    public final DwApp mActivity;
    private Resources resources;
    private BatteryWarningTextView batteryWarningTextView;
    private BucketWarningTextView bucketWarningTextView;
    public TagConnectionStateTextView tagConnectionStateTextView;
    private AutoRevokeWhiteListedTextView autoRevokeWhiteListedTextView;
    private BluetoothWarningTextView btWarningTextView;
    public final Model mModel;
    private TextView dashLinkingRequiredTextView;
    private LocationPermissionWarningTextView locationPermissionWarningTextView;
    private GpsWarningTextView gpsWarningTextView;
    private ActivityRecognitionWarningTextView activityRecognitionWarningTextView;
    private InternetConnectionWarningTextView internetConnectionWarningTextView;
    public final View mFragmentView;
    public final DwFragment mFragment;
    /**
     * Registered on the bus in place of the manager itself, so bus registration follows the
     * dashboard's resume and pause and not the manager's lifetime.
     */
    private final Subscriber subscriber;
    private LinearLayout lowBatteryVehicles;

    /**
     * Only lowBatteryVehicles and internetConnectionWarningTextView are null-checked later. Every
     * other banner is dereferenced directly, so the layout behind dashView must contain each of
     * those ids.
     */
    public PermissionCardManager(DwApp activity, View dashView, DwFragment dashboardFragment) {
        mActivity = activity;
        resources = activity.getResources();
        mModel = activity.getModel();
        mFragmentView = dashView;
        mFragment = dashboardFragment;
        subscriber = new Subscriber();

        tagConnectionStateTextView = (TagConnectionStateTextView) mFragmentView.findViewById(R.id.dashTagConnectionStateTextView);
        btWarningTextView = (BluetoothWarningTextView) mFragmentView.findViewById(R.id.dashBluetoothWarningTextView);
        activityRecognitionWarningTextView = (ActivityRecognitionWarningTextView) mFragmentView.findViewById(R.id.activityRecognitionWarning);
        batteryWarningTextView = (BatteryWarningTextView) mFragmentView.findViewById(R.id.dashBatteryWarningTextView);
        internetConnectionWarningTextView = (InternetConnectionWarningTextView) mFragmentView.findViewById(R.id.internetConnectionWaringTextView);
        dashLinkingRequiredTextView = (TextView) mFragmentView.findViewById(R.id.dashLinkingRequiredTextView);
        locationPermissionWarningTextView = (LocationPermissionWarningTextView) mFragmentView.findViewById(R.id.locationPermissionWarningTextView);
        gpsWarningTextView = (GpsWarningTextView) mFragmentView.findViewById(R.id.gpsWarningTextView);
        lowBatteryVehicles = (LinearLayout) mFragmentView.findViewById(R.id.low_batter_vehicles_layout);
        autoRevokeWhiteListedTextView = (AutoRevokeWhiteListedTextView) mFragmentView.findViewById(R.id.autoRevokeWhiteListTextView);
        bucketWarningTextView = (BucketWarningTextView) mFragmentView.findViewById(R.id.appBucketTextView);
    }

    /**
     * Removes every row added by checkVehiclesPower. It does nothing when the layout has no
     * low-battery container.
     */
    private void clearLowBatterVehicles() {
        if(lowBatteryVehicles != null) {
            int childCount = lowBatteryVehicles.getChildCount();
            if (childCount > 0) {
                lowBatteryVehicles.removeViews(0, lowBatteryVehicles.getChildCount());
            }
        }
    }

    /**
     * Called on resume, after the banners are hidden, so that each banner's own refresh decides
     * again whether it shows. It also drops any low-battery rows left from before the pause.
     */
    private void refresh() {
        btWarningTextView.refresh();
        batteryWarningTextView.refresh();
        internetConnectionWarningTextView.refresh();
        autoRevokeWhiteListedTextView.refresh();
        bucketWarningTextView.refresh();
        refreshConnectionState();
        clearLowBatterVehicles();
        refreshLocationPermissions();
    }

    /**
     * Rebuilds one banner row per vehicle whose tag reports a battery level of 15 or less. A level
     * of 15 gets a row and 16 does not.
     */
    public void checkVehiclesPower(List<Vehicle> vehicles) {
        // When the feature flag is off, this returns before clearing, so existing rows are left
        // untouched.
        if(resources.getBoolean(R.bool.enableLowBatteryNotification) == false) return;

        // Clearing first means repeated calls replace the rows instead of adding duplicates.
        clearLowBatterVehicles();

        if(lowBatteryVehicles == null) return;

        for(Vehicle vehicle : vehicles) {
            // Vehicles with no linked tag, or whose tag has no summary yet, are skipped without a
            // row.
            if(vehicle.tagMacAddress == null) continue;
            TagSummary tagSummary = TagStatusManager.get(mActivity).getTagSummary(vehicle.tagMacAddress);
            if(tagSummary == null) continue;
            if(tagSummary.batteryLevel <= 15) {
                TextView tv = new TextView(mActivity);
                tv.setText(mActivity.getResources().getString(R.string.vehicle_low_battery, vehicle.tagMacAddress, tagSummary.batteryLevel));
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(20,20,20,20);
                tv.setBackgroundColor(mActivity.getResources().getColor(R.color.main_color));
                tv.setTextColor(mActivity.getResources().getColor(R.color.white));
                lowBatteryVehicles.addView(tv);
            }
        }
    }

    /**
     * Shows the unlinked-tag banner only when the enableBannerUnlinked resource is true and at
     * least one argument is true. In every other case the banner is hidden and its listener
     * removed.
     */
    public void displayTagLinkingWarning(boolean autoShowPopup, boolean tagIsReplaced) {
        CLog.v(TAG, "displayTagLinkingWarning showBanner=" + autoShowPopup + " showDialog=" + tagIsReplaced);

        final boolean useTagLinkingV1 = mActivity.getResources().getBoolean(R.bool.useTagLinkingV1);
        if(mActivity.getResources().getBoolean(R.bool.enableBannerUnlinked) && (autoShowPopup || tagIsReplaced)) {
            // The useTagLinkingV1 resource picks what a tap does: either the enable-tag flow or
            // opening the vehicles screen.
            View.OnClickListener l = (useTagLinkingV1)?new EnableTagClickListener(this) :new OpenVehiclesClickListener(this);
            dashLinkingRequiredTextView.setOnClickListener(l);
            dashLinkingRequiredTextView.setVisibility(View.VISIBLE);
            // A replaced tag fires the listener at once, as if the user had tapped, unless
            // DwApp.SKIP_ENABLE_TAG_PROMPT is set.
            if(tagIsReplaced && !DwApp.SKIP_ENABLE_TAG_PROMPT) {
                dashLinkingRequiredTextView.callOnClick();
            }
        } else {
            CLog.v(TAG, "onLinkedVehicles: not showing warning");
            dashLinkingRequiredTextView.setVisibility(View.GONE);
            dashLinkingRequiredTextView.setOnClickListener(null);
        }
    }

    /**
     * Leaves the internet, linking, off-duty and suspend banners and the low-battery rows as they
     * are.
     */
    public void hideWarningBanners() {
        tagConnectionStateTextView.setVisibility(View.GONE);
        btWarningTextView.setVisibility(View.GONE);
        activityRecognitionWarningTextView.setVisibility(View.GONE);
        batteryWarningTextView.setVisibility(View.GONE);
        gpsWarningTextView.setVisibility(View.GONE);
        locationPermissionWarningTextView.setVisibility(View.GONE);
        autoRevokeWhiteListedTextView.setVisibility(View.GONE);
        bucketWarningTextView.setVisibility(View.GONE);
    }

    public void onDashboardPaused() {
        BusProvider.getInstance().unregister(subscriber);
        hideWarningBanners();
    }

    /**
     * Banners are hidden before refresh so that state from before the pause does not linger while
     * the subscriber is re-registered.
     */
    public void onDashboardResumed() {
        hideWarningBanners();
        BusProvider.getInstance().register(subscriber);
        refresh();
    }

    public void openVehiclesFragment() {
        mActivity.showFragment(VehiclesFragment.TAG, VehiclesFragment.newInstance(true));
    }

    public void refreshConnectionState() {
        tagConnectionStateTextView.refresh(mFragment);
    }

    public void refreshLocationPermissions() {
        activityRecognitionWarningTextView.refresh();
        locationPermissionWarningTextView.refresh();
        gpsWarningTextView.refresh();
    }

    public class Subscriber {
        // SettingsTileClickListener reaches the activity through this.
        public final PermissionCardManager cardManager = PermissionCardManager.this;

        private Subscriber() {}

        @SuppressWarnings("unused")
        @Subscribe
        public void onDriverSchedule(DriverSchedule schedule) {
            CLog.v(TAG, "onDriverSchedule " + schedule);
            // Looked up on every event rather than cached in the constructor. The banner is shown
            // only for OFF_DUTY and hidden for any other schedule.
            TextView dashOffDutyTextView = (TextView) mFragmentView.findViewById(R.id.dashOffDutyTextView);
            dashOffDutyTextView.setVisibility(schedule==DriverSchedule.OFF_DUTY?View.VISIBLE:View.GONE);
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onSuspendEndDate(StandbyEndDate standbyEndDate) {
            final TextView dashSuspendTextView = (TextView) mFragmentView
                    .findViewById(R.id.dashSuspendTextView);
            // A null end date means there is no standby, so the banner is hidden.
            if (standbyEndDate.endDate != null) {
                LocalDate today = new LocalDate();
                LocalDate endDay = new LocalDate(standbyEndDate.endDate);
                DateFormat dayFmt;
                // An end date on the same calendar day as today shows only a short time, such as
                // 17:30. Any other day shows a short date, in the device's default locale.
                if (Days.daysBetween(endDay, today).getDays() == 0) {
                    dayFmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                } else {
                    dayFmt = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                }
                String formatString;
                formatString = mActivity.getString(R.string.dashSuspendBanner);
                String text = String.format(formatString,
                        dayFmt.format(standbyEndDate.endDate));
                dashSuspendTextView.setText(text);
                dashSuspendTextView.setVisibility(View.VISIBLE);
                // Tapping the suspend banner goes through SettingsTileClickListener, which is
                // handed this subscriber.
                dashSuspendTextView.setOnClickListener(new SettingsTileClickListener(this));

            } else {
                dashSuspendTextView.setVisibility(View.GONE);
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onBatteryStateChanged(BatteryOptimizationUtils state) {
            CLog.v(TAG, "onBatteryStateChanged " + state);
            batteryWarningTextView.refresh();
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onBluetoothStateChanged(Device.BluetoothState state) {
            CLog.v(TAG, "onBluetoothStateChanged " + state);
            btWarningTextView.refresh();
            refreshConnectionState();
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onInternetConnectionChanged(Device.NetworkState state) {
            CLog.v(TAG, "onInternetConnectionChanged " + state);
            // This banner may be absent from the layout. It shows only for DISCONNECTED and hides
            // for every other network state.
            if(internetConnectionWarningTextView != null) {
                if (state == Device.NetworkState.DISCONNECTED) {
                    internetConnectionWarningTextView.setVisibility(View.VISIBLE);
                } else {
                    internetConnectionWarningTextView.setVisibility(View.GONE);
                }
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onGPSProviderChanged(Device.GPSProviderChange e) {
            CLog.v(TAG, "onGPSProviderChanged " + e);
            // The GPS and network-location handlers do the same thing: re-check the location and
            // activity banners, then let the account manager decide whether to push an initial
            // location.
            refreshLocationPermissions();

            mModel.getAccountManager().pushInitialLocationIfNecessary();
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onNetlocProviderChanged(Device.NetlocProviderChange e) {
            CLog.v(TAG, "onNetlocProviderChanged " + e);
            refreshLocationPermissions();

            mModel.getAccountManager().pushInitialLocationIfNecessary();
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onTagStateChanged(TagStateChange tagUtils) {
            CLog.v(TAG, "onTagStateChanged " + tagUtils);
            refreshConnectionState();
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onBatteryStateChanged(BatteryState batteryState) {
            CLog.v(TAG, "onBatteryStateChanged " + batteryState);
            batteryWarningTextView.refresh();
        }
    }
}
