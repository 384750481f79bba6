/*
 * Runs the main dashboard screen: it builds a map of card managers keyed by string ids, inflates
 * the enabled ones in the order given by the dashboard_card_order resource array, and forwards
 * resume and pause to every card that reports itself present. On each authenticated resume it
 * pulls summary, friend-request and vehicle data, and walks the user through location,
 * background-location and activity-recognition permissions using request codes 200, 1222 and 204,
 * plus an app-settings round trip that returns with code 1223. An Otto bus subscriber is
 * registered only between onResume and onPause, so vehicle and friend-request responses are
 * handled only while the screen is in the foreground. Vehicle lists feed a tag-linking check whose
 * result is shown through the permission card manager. A debug-oriented options menu and a logcat
 * collector, filtered to this process id and a fixed set of tags, complete the screen.
 */
package com.talvario.ixviria.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.BadgeAdapter;
import com.talvario.ixviria.adapters.DashScoreAdapter;
import com.talvario.ixviria.adapters.DashScoreAdapterIF;
import com.talvario.ixviria.adapters.FamilyTripAdapter;
import com.talvario.ixviria.adapters.GeocodeAdapter;
import com.talvario.ixviria.adapters.LeaderboardAdapter;
import com.talvario.ixviria.adapters.LinkedVehicleAdapter;
import com.talvario.ixviria.adapters.TipsViewPagerFragmentAdapter;
import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.ixviria.cards.AchievementsCardManager;
import com.talvario.ixviria.cards.DashboardCardManager;
import com.talvario.ixviria.cards.LatestTripCardManager;
import com.talvario.ixviria.cards.LeaderboardCardManager;
import com.talvario.ixviria.cards.PermissionCardManager;
import com.talvario.ixviria.cards.PersonalInsightsCardManager;
import com.talvario.ixviria.cards.RewardsCardManager;
import com.talvario.ixviria.cards.StreaksCardManager;
import com.talvario.ixviria.cards.TrendsCardManager;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.groups.Invitation;
import com.talvario.ixviria.types.DarkModeTreatments;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.ui.AvisHelpFragment;
import com.talvario.ixviria.ui.CategoryFragment;
import com.talvario.ixviria.ui.GettingStartedFragment;
import com.talvario.ixviria.ui.HowActiveRewardsWorkFragment;
import com.talvario.ixviria.ui.LinkStartFragment;
import com.talvario.ixviria.ui.ShowLogsActivity;
import com.talvario.ixviria.ui.dialogs.AddFakeTripDialog;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.talvario.ixviria.widgets.ContactDialog;
import com.talvario.ixviria.widgets.RatingDialog;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.FriendRequest;
import com.talvario.sdk.types.FriendRequestsResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.squareup.otto.Subscribe;

import app.listeners.SimpleDismissDialogListener;
import app.listeners.TripSummaryCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Dashboard shown after authentication.
 * Contains all the cards
 */
public class DashboardFragment extends DwFragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "DashboardFragment";
    /**
     * Fixed at 1 and never read within this class.
     */
    public final int SPEEDO_INDEX = 1;
    /**
     * Static, so it is shared by every instance; onResume reads it through getDelay before
     * clearing it, which makes one forced pull follow each time something else sets it to true.
     */
    public static boolean FORCE_REFRESH = false;
    /**
     * Preference key whose mere presence, not its value, marks that the first-visit dashboard
     * popup has been handled.
     */
    public static final String DASH_INTRO_POPUP_SHOWN = "DASH_INTRO_POPUP_SHOWN";

    /**
     * Stores the epoch-millisecond time the rating dialog was shown after a promo click; 0, the
     * default when absent, means it has never been shown.
     */
    public static final String PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE="PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE";
    public static final String PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE="PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE";

    //Shared Preference key to show the user always one time.
    public static final String PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT = "PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT";

    /**
     * Like the key above it, only contains() is checked, so writing any value makes the one-time
     * location request in onResume never run again.
     */
    public static final String PREF_HAS_REQUESTED_LOCATION_PERMISSION = "HAS_REQUESTED_LOCATION_PERMISSION";

    public GeocodeAdapter mGeocodeAdapter;
    /**
     * Cleared to null in onPause and not otherwise assigned here.
     */
    public TextView[] digitsViews;

    public LinearLayout mDashboardContainer;
    public LayoutInflater mInflater;
    public View mScoreLayout;
    public View mMessageLayout;
    /**
     * Created by getPermissionCardManager during initializeComponents; onResume, onPause, the
     * permission callbacks and checkTagLinkingWarning all dereference it, so it must be set before
     * any of them run.
     */
    public PermissionCardManager permissionCardManager;

    /**
     * Both menu items are captured in onPrepareOptionsMenu and stay null until the menu has been
     * prepared, which is why later users check them for null.
     */
    public MenuItem vitalityTokenItem;
    public MenuItem changeTagModeMenuItem;

    /**
     * -1 acts as the "no score yet" value and is restored on every resume.
     */
    public float mUserScore = -1f;

    public DashScoreAdapterIF mDashScoreAdapter;
    /**
     * Once true, later friend-request responses show no dialog for the lifetime of this fragment
     * instance.
     */
    public boolean mFriendRequestShown = false;
    /**
     * Set once the location dialog has made the runtime request below API 30; before that no
     * rationale is due, so the first tap requests instead of opening the settings.
     */
    private boolean mLocationPermissionRequested = false;

    public TextView mFleetDashScoredDistanceTitle;
    public TextView mFleetDashSummaryTripsTitle;
    public ViewGroup mScoredDistanceContainer;
    public ViewGroup mScoredTripsContainer;
    public Switch mYouFleetToggle;

    /**
     * Keys are the resolved card_id string resources, not resource ids; the HashMap has no order,
     * so every display and lifecycle pass iterates the dashboard_card_order array instead.
     */
    public HashMap<String, DashboardCardManager> mDashboardCardMap = new HashMap<>();

    /**
     * A single instance is reused so the same object can be registered in onResume and
     * unregistered in onPause.
     */
    private Subscriber mSubscriber;

    /**
     * Takes no arguments and sets none; layout, title and cards are configured in onCreate.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        CLog.v(TAG, "DashboardFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These base-class fields are set here, before the view is created, so DwFragment can
        // inflate and title the screen from them.
        mLayoutResId = R.layout.fragment_dashboard;
        mTitleResId = R.string.app_name;
        mAnalyticsTitle = getString(R.string.analytics_dashboard);
        mSubscriber = new Subscriber();

        // Card managers are registered in onCreate so the map is complete before onActivityCreated
        // configures and inflates them.
        registerDashboardCardManagers();
        mScreen = AppAnalyticsScreenCustom.DASHBOARD;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Chooses between the fleet distance/trip summary layout and the driving/non-car labelling
        // further down.
        mIsFleetMilesLayoutEnabled=getResources().getBoolean(R.bool.enableFleetDashboardDistanceLayout);

        mTitle = mActivity.getAppTitle();
        // Creates the score adapter and the permission card manager before any card is added or
        // any lifecycle callback touches them.
        initializeComponents();
        // Runs before addVariableDashboardCards so a card disabled here is skipped by the
        // isEnabled check and never inflated.
        configureDashboadCardManagers();

        // The score area may be absent from a layout, so the click handler is attached only when
        // it is found.
        mScoreLayout = mFragmentView.findViewById(R.id.dashScoreLayout);

        if (mScoreLayout != null) {
            mScoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if we have attached a trends card, and there are some trips, show switch view to it
                    if (isCardPresent(R.string.card_id_trends) && !((TrendsCardManager)getCardManager(R.string.card_id_trends)).isBlank()) {
                        // Reached only when a trends card is present and reports it is not blank;
                        // otherwise the tap shows a dismiss-only dialog instead of navigating.
                        mActivity.showFragment("TrendsFragment");
                        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard,
                                R.string.analytics_action_tap, "Speed-O-Meter", 0);
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setMessage(getString(R.string.dash_no_trends));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                getString(R.string.ok),
                                SimpleDismissDialogListener.instance);
                        dialog.show();
                    }
                }
            });
        }

        // These views are looked up after the card managers exist but before cards are added, and
        // the fleet summary code below assumes each of them is in the layout.
        mDashboardContainer = (LinearLayout) mFragmentView.findViewById(R.id.dashboard_container);
        mFleetDashScoredDistanceTitle=(TextView)mFragmentView.findViewById(R.id.scored_distance_label);
        mFleetDashSummaryTripsTitle=(TextView)mFragmentView.findViewById(R.id.scored_trips_label);
        mScoredTripsContainer=(ViewGroup)mFragmentView.findViewById(R.id.scored_trips_container);
        mScoredDistanceContainer=(ViewGroup)mFragmentView.findViewById(R.id.scored_distance_container);
        mYouFleetToggle=(Switch)mFragmentView.findViewById(R.id.you_fleet_toggle);
        // Kept in a field because getMessageLayout inflates with it later.
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Cards are appended to the container in array order; the semi-live hiding below depends
        // on their views already existing.
        addVariableDashboardCards(mDashboardContainer);
        boolean milesPreferred=mActivity.isMilesPreferred();

        // Fleet layout shows both summary containers and labels distance in miles or kilometres
        // from the activity's preference; otherwise they are relabelled for driving and non-car
        // trips or hidden.
        if (mIsFleetMilesLayoutEnabled) {
            mScoredDistanceContainer.setVisibility(View.VISIBLE);
            mScoredTripsContainer.setVisibility(View.VISIBLE);
            if(milesPreferred) {
                mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_miles);
            }
            else {
                mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_km);
            }
            mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_trips);
        }
        else {
            if (mActivity.getResources().getBoolean(R.bool.showNonCarTripsOnDashboard)) {
                // label the summary with driving and non-car trips
                mFleetDashScoredDistanceTitle.setText(R.string.dash_summary_driving_trips);
                mFleetDashSummaryTripsTitle.setText(R.string.dash_summary_non_car_trips);
            } else {
                //Reset the visibility to GONE status
                mScoredDistanceContainer.setVisibility(View.GONE);
                mScoredTripsContainer.setVisibility(View.GONE);
            }
        }

        // The rating dialog here fires at most once per install: it needs a stored show date of 0
        // and the PREF_PROMO_CLICKED flag, and both are changed right after showing.
        if (getResources().getBoolean(R.bool.enableRateAppOnHelpScreen)) {
            long showedPromoPopupDateMs = mActivity.getSharedPreferences().getLong(PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE, 0);
            boolean promoClickedPopup = mActivity.getSharedPreferences().getBoolean("PREF_PROMO_CLICKED", false);

            if (showedPromoPopupDateMs == 0 && promoClickedPopup) {
                //This popup will only be shown once per install.
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_rate_trigger_promo));

                RatingDialog.newInstance(mActivity).show(mActivity.getSupportFragmentManager(), "RatingDialog");
                // Clearing the click flag and writing the current time together stop the dialog
                // from reappearing, because the date check above then fails.
                putSharedPreference("PREF_PROMO_CLICKED", false,TAG);
                SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
                editor.putLong(PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE, Calendar.getInstance().getTimeInMillis());
                editor.apply();
            }
        }

        // hide some cards in semilive mode
        if (mActivity.getCurrentDarkMode() == DarkModeTreatments.Mode.SEMILIVE) {
            // Runs after the cards are inflated so hide can act on existing views; a card missing
            // from the map, such as leaderboards when disabled by resource, is skipped.
            CLog.v(TAG, "Hiding achievements and leaderboards in semi-live mode");
            if (isCardPresent(R.string.card_id_achievements)) {
                getCardManager(R.string.card_id_achievements).hide(true);
            }
            if (isCardPresent(R.string.card_id_leaderboards)) {
                getCardManager(R.string.card_id_leaderboards).hide(true);
            }
        }
    }

    /**
     * Builds the menu from resource flags: share when enabled, manual record and fast analytics
     * only outside release mode, and the upload-logs item always.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
        if (getResources().getBoolean(R.bool.enableShareMenuDashboard)) {
            inflater.inflate(R.menu.menu_share, menu);
        }

        if (mConfig != null && !mConfig.isReleaseMode()) {
            CLog.v(TAG, "Showing manual record");
            inflater.inflate(R.menu.menu_manual_record, menu);

            // advanced feature: fast analytics
            if (mActivity.getSharedPreferences().getBoolean("PREF_FAST_ANALYTIC_REPORTING", false)) {
                // Assumes the fast analytics toggle is the last item in the menu just inflated
                // from menu_manual_record, and restores its checked state from preferences.
                menu.getItem(menu.size() - 1).setChecked(true);
            }
        } else {
            CLog.v(TAG, "Not showing manual record");
        }

        // Resets the divisor each time the menu is built, so the crash item always divides by
        // zero.
        crashDivisor = 0;

        inflater.inflate(R.menu.menu_upload_device_logs, menu);
    }

    /**
     * Each branch handles one debug or sharing item; only manual record returns true directly,
     * every other case still falls through to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_manual_record) {
            mActivity.showFragment("ManualRecordFragment");
            return true;
        } else if (item.getItemId() == R.id.menu_realtime_analytics) {
            // debugging: toggle fast analytics reporting
            item.setChecked(!item.isChecked());
            // The new checked state is persisted so onCreateOptionsMenu can restore it next time.
            putSharedPreference("PREF_FAST_ANALYTIC_REPORTING", item.isChecked(),TAG);
            if (item.isChecked()) {
                // Google Analytics dispatch period is in seconds: 1 sends hits almost immediately,
                // 30 returns to a slower batching period.
                GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(1);
            } else {
                GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(30);
            }
        } else if (item.getItemId() == R.id.menu_share) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_dashboard_share));
            // Title, link and text come from marketing material, and the score layout view is
            // passed along with them.
            mActivity.share(
                    mMarketing.resolve("SHARE_TITLE_SCORE").text,
                    mMarketing.resolve("SHARE_URL").text,
                    mMarketing.resolve("SHARE_TEXT_SCORE").text, mScoreLayout);

        } else if (item.getItemId() == R.id.menu_upload_device_logs) {
            getModel().getServiceManager().uploadDeviceLogs();

        } else if (item.getItemId() == R.id.menu_reset_sequences) {
            // Writes both sequence counters back to 0 in the SDK's preferences in one apply call.
            SharedPreferences.Editor editor = Sp.get().edit();
            editor.putInt("com.talvario.ixviria.DRIVE_LIST_SEQUENCE", 0);
            editor.putInt("com.talvario.ixviria.DRIVE_LABEL_SEQUENCE", 0);
            editor.apply();
            CLog.i(TAG, "reset sequences");

        } else if (item.getItemId() == R.id.menu_enable_debug_log) {
            // Reads the current state first so both the toggle and the toast message use the value
            // before flipping.
            boolean wasVerbose = getModel().getConfiguration().isLogcatVerbose();
            getModel().getConfiguration().enableVerboseLogcat(!wasVerbose);
            toast(TAG, wasVerbose ? "Disabled verbose logging" : "Enabled verbose logging",
                    Toast.LENGTH_LONG);
        } else if (item.getItemId() == R.id.menu_enable_toasts) {
            boolean canShowToasts = getModel().getConfiguration().canShowToasts();
            getModel().getConfiguration().enableToasts(!canShowToasts);
            toast(TAG, canShowToasts ? "Disabled toasts" : "Enabled toasts",
                    Toast.LENGTH_LONG);
        } else if (item.getItemId() == R.id.menu_fetch_config) {
            // Delegates to the SDK to reload its configuration for this context.
            AppConfiguration.refreshConfig(getContext());
        } else if (item.getItemId() == R.id.menu_crash_now) {
            // for testing
            if (getResources().getBoolean(R.bool.enableCrashFeature)) {
                // With crashDivisor at 0 the integer division throws ArithmeticException while the
                // log message is built, so the log call never runs and the exception escapes this
                // handler.
                CLog.e(TAG, "Crashed app " + (1 / crashDivisor));
            } else {
                toast(TAG, "crash feature disabled in resources", Toast.LENGTH_LONG);
            }
        } else if (item.getItemId() == R.id.menu_vitality_token) {

            updateVitalityToken();

        } else if (item.getItemId() == R.id.menu_get_logs) {
            // The collected logcat text is passed as the "logs" extra to ShowLogsActivity.
            if(mActivity!=null){
                startActivity(new Intent(mActivity, ShowLogsActivity.class)
                        .putExtra("logs", getLog().toString()));
            }

        } else if (item.getItemId() == R.id.menu_add_fake_trip) {
            showAddingFakeTripDialog();
        } else if (item.getItemId() == R.id.menu_change_tag_user) {
            changeTagUserValue();
        } else if (item.getItemId() == R.id.menu_question) {
            mActivity.showFragment("CategoryFragment", CategoryFragment.newInstance(3));
        }
        // Falls through for every item except manual record, so the superclass also sees each
        // selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is shown, so visibility and titles follow current state rather than
     * the state at creation time.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_share);
        if (item != null) {
            // Share is visible only when the activity allows sharing and the SHARE_TITLE_SCORE
            // material resolves to non-null text, which then becomes the item title.
            item.setVisible(mActivity.isShareEnabled());
            if (mActivity.isShareEnabled()) {
                MarketingMaterial sTitle = mMarketing.resolve("SHARE_TITLE_SCORE");
                if (sTitle != null && sTitle.text != null) {
                    item.setTitle(sTitle.text);
                } else {
                    item.setVisible(false);
                }
            }
        }
        item = menu.findItem(R.id.menu_upload_device_logs);
        if (item != null) {
            // Upload logs is hidden in release mode even though onCreateOptionsMenu always
            // inflates it.
            item.setVisible(!mConfig.isReleaseMode());
        }

        crashDivisor = 0;

        // Captures both items for later updates from onResume and changeTagUserValue; the token
        // item is shown only when the useTokenInDebug resource is true.
        vitalityTokenItem= menu.findItem(R.id.menu_vitality_token);
        changeTagModeMenuItem = menu.findItem(R.id.menu_change_tag_user);
        if(vitalityTokenItem!=null){
            vitalityTokenItem.setTitle("Token: "+spService.getToken());
            vitalityTokenItem.setVisible(DwApplication.getApplication().getResources().getBoolean(R.bool.useTokenInDebug));
        }

    }

    /**
     * Handles only results addressed to this fragment; 200 is the foreground location request,
     * 1222 the follow-up background request, and 204 activity recognition.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        // Only grantResults[0] is checked in each case, which for code 200 is ACCESS_FINE_LOCATION
        // because every request array here lists it first.
        switch (requestCode) {
            case 200: {
                // granted?
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Now for API version > 28 we need to check if the ACCESS_BACKGROUND_LOCATION
                    //permission has been granted.
                    if (ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && Build.VERSION.SDK_INT >= 29) {

                        // When the system reports that no rationale is due for background
                        // location, the code treats this as a permanent refusal and sends the user
                        // to app settings rather than asking again.
                        boolean neverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

                        // The settings screen returns through onActivityResult with code 1223,
                        // where permissions are rechecked.
                        if (neverAskAgain && Build.VERSION.SDK_INT >= 29) {
                            Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null));
                            startActivityForResult(appSettings, 1223);
                        } else if (Build.VERSION.SDK_INT >= 29) {
                            // Uses the fragment's own requestPermissions, so the answer comes back
                            // to this method under code 1222.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1222);
                        } else {
                            permissionCardManager.refreshLocationPermissions();
                            mActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }

                    } else {
                        // Background location is granted or not required, so the permission card
                        // is refreshed and the result is also passed on to the activity.
                        permissionCardManager.refreshLocationPermissions();
                        mActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }

                }
                break;
            }

            // A denied background request does nothing here; only a grant refreshes the card and
            // notifies the activity.
            case 1222: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCardManager.refreshLocationPermissions();
                    mActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }

            // activity recognition result is not handled here
            case 204:
                // Activity recognition results are deliberately swallowed rather than handed to
                // the superclass.
                break;

            default:
                // Any other code goes to the superclass handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only code 1223, the return from the app settings screen, is acted on; the result code and
     * data are ignored and the permission state is read directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Requires coarse and fine location, plus background location on API 29 and above;
            // below 29 the background check is bypassed by the SDK_INT test.
            case 1223:
                // returning from the application settings screen
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT < 29)) {

                    // When everything is granted, the card is refreshed and a local broadcast
                    // tells in-process receivers that location permission changed; a partial grant
                    // does nothing.
                    permissionCardManager.refreshLocationPermissions();
                    CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                    Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

                }


                break;
            default:
                break;
        }
    }

    /**
     * All work below needs an authenticated user; without one nothing is registered, which matches
     * the early return in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        // The delay is read before FORCE_REFRESH is cleared just below, so a forced refresh still
        // applies to the pulls later in this method.
        Delay delay = getDelay();

        // Cards are resumed in dashboard_card_order, then the permission card, which is kept
        // outside the card map.
        onDashboardCardsResumed();
        permissionCardManager.onDashboardResumed();

        if (FORCE_REFRESH) {
            FORCE_REFRESH = false;
        }

        // Registering here, before the pulls below, ensures their bus responses reach the
        // Subscriber.
        BusProvider.getInstance().register(mSubscriber);


        // Enters the permission flow when coarse or fine location is missing, or background
        // location is missing on API 29 and above.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= 29)) {

            // Only the presence of the key is tested; it is written only in the
            // RequestLocationPermissionFragment branch below.
            boolean showedRequestLocationPermissions =
                    mActivity.getSharedPreferences().contains(PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT);
            boolean enableNewPermissionFlow = getResources().getBoolean(R.bool.newPermissionFlow);

            // First visit path: show the explanation screen, the new permission flow screen, or a
            // dialog; the two screen branches return early so the rest of onResume does not run
            // this time.
            if (!showedRequestLocationPermissions) {
                // Explain to the user why the location permissions are needed.
                if (getResources().getBoolean(R.bool.enableLocationPermissionsScreen) && !enableNewPermissionFlow) {
                    // The key is written before navigating so the explanation screen is shown only
                    // once; the PermissionFragment and dialog branches leave it unwritten and so
                    // are reached again on later resumes while location is missing.
                    putSharedPreference(PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT, true,TAG);
                    mActivity.showFragment("RequestLocationPermissionFragment");
                    return;
                } else {
                    if (enableNewPermissionFlow) {
                        mActivity.showFragment("PermissionFragment");
                        return;
                    } else {
                        // The dialog text takes the app name as its format argument, and the only
                        // button decides between a runtime request and the settings screen.
                        new AlertDialog.Builder(mActivity)
                                .setTitle(getString(R.string.gps_permission_dialog_title))
                                .setMessage(String.format(getString(R.string.gps_permission_dialog_description),
                                        getString(R.string.app_name)))
                                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                                    dialogInterface.cancel();

                                    // Background location is added to the request only on API 29
                                    // and above, where it exists as a separate permission.
                                    String[] permissions;
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                                    } else {
                                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                                    }

                                    // On API 30 and above only fine and coarse are requested at
                                    // runtime, and only when a rationale is due for both;
                                    // otherwise the settings screen opens with code 1223.
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                                Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                                        } else {
                                            Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null));
                                            startActivityForResult(appSettings, 1223);
                                        }
                                    } else if (checkAllPermissions(permissions) || !mLocationPermissionRequested) {
                                        // Below API 30 the request is made when a rationale is due
                                        // for every permission in the array or when this instance
                                        // has not requested yet; for example a second tap after a
                                        // refusal with no rationale due goes to settings.
                                        mLocationPermissionRequested = true;
                                        ActivityCompat.requestPermissions(mActivity, permissions, 200);
                                    } else {
                                        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null));
                                        startActivityForResult(appSettings, 1223);
                                    }
                                })
                                .show();

                    }
                }
            } else {
                // Activity recognition is asked at most once, tracked by the SDK preference
                // service, and only requested on API 29 and above when not already granted.
                if (!spService.isActivityRecognitionPermissionAsked()) {
                    spService.setActivityRecognitionPermissionAsked(true);
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
                            && Build.VERSION.SDK_INT >= 29) {
                        ActivityCompat.requestPermissions(mActivity, new String[]{ Manifest.permission.ACTIVITY_RECOGNITION }, 204);
                    }
                }

                // Request the location permissions only once.
                if (!mActivity.getSharedPreferences().contains(PREF_HAS_REQUESTED_LOCATION_PERMISSION)) {

                    //We set the shared pref to true.
                    putSharedPreference(PREF_HAS_REQUESTED_LOCATION_PERMISSION, true,TAG);

                    // Same permission set as the dialog branch: three permissions on API 29 and
                    // above, two below.
                    String[] permissions;
                    if (Build.VERSION.SDK_INT >= 29) {
                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    } else {
                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    }

                    // User is requested if not has permission
                    // Request all the permissions in once. In case user accepts all, they will be automatically GRANTED.
                    if (Build.VERSION.SDK_INT >= 30) {
                        // On API 30 and above this mirrors the dialog branch: runtime request for
                        // fine and coarse only when both need a rationale, otherwise the settings
                        // screen.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    200);
                        } else {
                            Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null));
                            startActivityForResult(appSettings, 1223);
                        }
                    } else if (checkAllPermissions(permissions)) {
                        // Below API 30 the request is made only when checkAllPermissions finds a
                        // rationale due for every permission; there is no first-time flag here, so
                        // otherwise settings open.
                        ActivityCompat.requestPermissions(mActivity, permissions, 200);
                    } else {
                        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null));
                        startActivityForResult(appSettings, 1223);
                    }

                }
            }
        }

        // Pulls run with the delay chosen above; their results arrive asynchronously.
        mModel.getAccountManager().pullUserSummary(delay, null);

        // Friend requests are pulled only when the enableAddFriends resource is true; their
        // response is shown by Subscriber.onFriendRequestsResponse.
        if (getResources().getBoolean(R.bool.enableAddFriends)) {
            mModel.getFriendManager().pullFriendRequests(delay, null);
        }
        // get score from summary that's supposedly been pulled by now. Update when the response
        // comes in.
        mModel.getAccountManager().getUserSummary();

        // Reset so the score is treated as unknown until new summary data arrives.
        mUserScore = -1;

        // Check if there are vehicles not assigned to tags.
        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG &&
                !mActivity.getSharedPreferences().contains("ENABLE_TAG_SKIPPED")) {
            // Tag linking is checked only for tag-based drive detection until ENABLE_TAG_SKIPPED
            // is present; cached vehicles are checked at once.
            List<Vehicle> vehicles = mActivity.getVehicles();
            if (vehicles != null) {
                checkTagLinkingWarning(vehicles);
            } else {
                // Without cached vehicles a forced pull is made, and the Vehicles response reaches
                // onVehiclesResponse, which runs the same check.
                mModel.getVehicleTagsManager().pullVehicles(Delay.FORCED, null);
            }
        }

        // Both service loads run on every authenticated resume, independent of the permission
        // state above.
        mModel.getServiceManager().loadStandbyEndTime();

        // show a dialog when the Dash is first seen.
        if (!mActivity.getSharedPreferences().contains(DASH_INTRO_POPUP_SHOWN)) {
            // The popup appears only when the marketing text is non-empty, but the key below is
            // written either way, so it is attempted once per install.
            MarketingMaterial mess = mMarketing.resolve("DASH_INTRO_POPUP");
            if (mess != null && mess.text != null && !mess.text.isEmpty()) {
                mActivity.showDialog(null, mess.text, false, false);
            }
            putSharedPreference(DASH_INTRO_POPUP_SHOWN, true,TAG);
        }

        mModel.getServiceManager().loadBatteryState();

        // The title shows the mode the user would switch to: phone-only when the profile is a tag
        // user, tag mode otherwise, including when there is no profile.
        if(changeTagModeMenuItem!=null) {
            changeTagModeMenuItem.setTitle(mActivity != null && mActivity.mProfile != null && mActivity.mProfile.tagUser ? R.string.change_to_phone_only_mode : R.string.change_to_tag_mode);
        }

    }

    /**
     * Invitation sync starts in onStart but is cancelled in onPause, so a pause followed by a
     * resume without a stop leaves no sync running.
     */
    @Override
    public void onStart() {
        super.onStart();

        // show invitations - these might show before or after the cards have been shown
        if (GroupManager.get().isFamilySharingEnabled()) {
            // Invitations are fetched only when family sharing is enabled; the result is read from
            // GroupManager once the sync completes.
            GroupManager.get().synch(GroupManager.SynchType.INVITATIONS, new Observer<GroupManager>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Kept so onPause can cancel the sync while it is still running.
                    mInvitationsDisposable = d;
                }

                @Override
                public void onNext(GroupManager gm) {

                }

                @Override
                public void onError(Throwable e) {
                    // Clearing the handle on error and on completion stops onPause from disposing
                    // a finished subscription.
                    mInvitationsDisposable = null;
                    if (e instanceof Exception) {
                        CLog.e(TAG, "Error synching invitations", (Exception) e);
                    } else {
                        CLog.e(TAG, "Error synching invitations");
                    }
                }

                @Override
                public void onComplete() {
                    mInvitationsDisposable = null;

                    // Reads the invitations stored by the sync and opens the invitations dialog
                    // only when at least one exists.
                    ArrayList<Invitation> invitations = GroupManager.get().getInvitations();
                    if (invitations != null && invitations.size() > 0) {
                        Bundle bundle = InvitationsDialogFragment.createInvitationArgument(invitations);
                        mActivity.showFragment("InvitationsDialogFragment", bundle);
                    }
                }
            });
        }
    }

    /**
     * Non-null only while an invitation sync is in flight.
     */
    public Disposable mInvitationsDisposable = null;

    /**
     * Disposal of the invitation sync runs before the authentication check so it happens even for
     * an unauthenticated user.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Disposing cancels delivery, so onComplete cannot open the invitations dialog after the
        // screen has paused.
        if (mInvitationsDisposable != null) {
            mInvitationsDisposable.dispose();
            mInvitationsDisposable = null;
        }

        // Mirrors onResume: when not authenticated nothing was registered, so nothing is
        // unregistered.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        onDashboardCardsPaused();
        permissionCardManager.onDashboardPaused();
        // Card pause callbacks run before the views are dropped and the bus is unregistered.
        digitsViews = null;
        // After this the Subscriber gets no more vehicle or friend-request events until the next
        // resume.
        BusProvider.getInstance().unregister(mSubscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class Subscriber {

        /**
         * Private, so only the fragment creates the single instance it registers.
         */
        private Subscriber() {
        }

        /**
         * Only successful responses are used; the same ENABLE_TAG_SKIPPED and tag-detector
         * conditions as onResume gate the check.
         */
        @Subscribe
        public void onVehiclesResponse(Vehicles response) {
            CLog.v(TAG, "onVehiclesResponse " + response);
            if (response.isSuccess) {
                List<Vehicle> vehicles = response.vehicles;
                // A null or empty vehicle list becomes an empty list, so checkTagLinkingWarning
                // runs its zero-vehicle logic instead of returning early on null.
                if (vehicles == null || vehicles.size() == 0) {
                    vehicles = new ArrayList<Vehicle>();
                }
                if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG &&
                        !mActivity.getSharedPreferences().contains("ENABLE_TAG_SKIPPED")) {
                    checkTagLinkingWarning(vehicles);
                }
            }
        }

        /**
         * Shows at most one dialog per fragment instance, and only for a successful response with
         * at least one received request.
         */
        @Subscribe
        public void onFriendRequestsResponse(FriendRequestsResponse response) {
            if (response.isSuccess) {
                // The flag is set before building the dialog, so a second response arriving
                // meanwhile is ignored.
                if (response.requestsReceived != null && response.requestsReceived.size() != 0 && !mFriendRequestShown) {
                    mFriendRequestShown = true;

                    // randomly pick one request to handle
                    Collections.shuffle(response.requestsReceived);
                    // The response's own list is shuffled in place, so the first element is a
                    // random request and other holders of the list see the new order.
                    final FriendRequest request = response.requestsReceived.get(0);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.dashFriendRequestTitle);

                    builder.setMessage(String.format(Locale.getDefault(),
                            getString(R.string.dashFriendRequestBody), request.fromName));

                    builder.setPositiveButton(R.string.dashFriendRequestAccept,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Accept sends the invite id and logs analytics with value 1;
                                    // Ignore sends the same id to the ignore call and logs -1.
                                    mModel.getFriendManager().pushAcceptFriendInvite(request.inviteId, null);

                                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                                            getString(R.string.analytics_action_dashboard_friend_request), 1);
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton(R.string.dashFriendRequestIgnore,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mModel.getFriendManager().pushIgnoreFriendInvite(request.inviteId, null);

                                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                                            getString(R.string.analytics_action_dashboard_friend_request), -1);
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        }
    }

    /**
     * Returns true only if a rationale should be shown for every permission given; one permission
     * with no rationale due makes it false, and an empty array gives true.
     */
    private boolean checkAllPermissions(String[] permissions) {
        boolean allRationaleShown = true;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                // ok
            } else {
                allRationaleShown = false;
            }
        }
        return allRationaleShown;
    }

    /**
     * Flips tagUser on the activity's profile object before pushing it, so the new value is
     * visible at once and reverted only on an error response.
     */
    private void changeTagUserValue() {
        if (mActivity != null && mActivity.mProfile != null) {
            final Profile profile = mActivity.mProfile;
            // If the push is skipped, only enqueued or deauthorized, the flipped value stays in
            // place because those callbacks do nothing.
            profile.tagUser = !profile.tagUser;
            getModel().getAccountManager().pushProfile(profile, new QueuedNetworkCallback<Profile>() {
                @Override
                public void skipped() {

                }

                @Override
                public void enqueued() {

                }

                @Override
                public void post(Profile response) {
                    // On success the menu title follows the server's returned tagUser value; on
                    // error the local flag is flipped back and the server message is shown as a
                    // toast.
                    if (response.errorResult == null) {
                        if (changeTagModeMenuItem != null) {
                            changeTagModeMenuItem.setTitle(response.tagUser ? R.string.change_to_phone_only_mode : R.string.change_to_tag_mode);
                        }
                    } else {
                        profile.tagUser = !profile.tagUser;
                        Toast.makeText(DwApplication.getApplication(), response.errorResult.errorMessage, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void deauthorized(Profile response) {

                }
            });

        }
    }

    /**
     * Decides whether to show the tag linking warning and the power warning, or defers the
     * decision to an asynchronous trip lookup.
     */
    private void checkTagLinkingWarning(List<Vehicle> vehicles) {
        // Bus callbacks can arrive while the fragment is detached, and getResources and
        // putSharedPreference below need it attached.
        if (!isAdded()) {
            return;
        }

        if (vehicles == null) {
            CLog.v(TAG, "checkTagLinkingWarning: no information");
            return;
        }
        boolean showWarning = false;
        boolean showPowerWarning = true;
        // Fleet users never see the check again because ENABLE_TAG_SKIPPED is written, and this
        // call ends with showWarning false and showPowerWarning true.
        if (mModel.getConfiguration().isFleetUser()) {
            putSharedPreference("ENABLE_TAG_SKIPPED", true,TAG);
        } else {
            // The local name is the inverse of the resource: it is true when the enableAddVehicles
            // resource is false.
            boolean enableAddVehicles = !getResources().getBoolean(R.bool.enableAddVehicles);

            int vehicleCount = vehicles.size();
            int tagCount = 0;
            // A vehicle counts as tagged when it has a non-null tag MAC address.
            for (Vehicle vehicle : vehicles) {
                if (vehicle.tagMacAddress != null) {
                    tagCount++;
                }
            }
            CLog.v(TAG, "checkTagLinkingWarning vehicleCount=" + vehicleCount + " tagCount=" + tagCount);
            // In this branch the power check always runs, then the counts decide: for example 3
            // vehicles with 2 tags gives showWarning true and showPowerWarning false.
            if (enableAddVehicles) {
                permissionCardManager.checkVehiclesPower(vehicles);
                // All vehicles tagged, or no vehicles at all, hides both warnings: 2 vehicles with
                // 2 tags, or 0 and 0, both give false and false.
                if ((vehicleCount > 0 && vehicleCount == tagCount) || (tagCount == 0 && vehicleCount == 0)) {
                    showPowerWarning = false;
                } else if (vehicleCount == 0) {
                    showWarning = true;
                } else {
                    showWarning = true;
                    showPowerWarning = false;
                }
            } else {
                // When the resource is true, only a fully tagged, non-empty vehicle list is
                // decided here; 2 vehicles with 1 tag, or none at all, go to the trip lookup.
                if (vehicleCount > 0 && vehicleCount == tagCount) {
                    showPowerWarning = false;
                }
                else {
                    // unless we're certain the user has previously linked a tag, check the server to see if they have any trips recorded
                    mModel.getTripManager().loadMostRecentTrip(new TripSummaryCallback(this));
                    // Returns without showing anything; the TripSummaryCallback built with this
                    // fragment handles the result.
                    return;
                }
            }
        }

        // Every path that reaches here passes the computed pair to the permission card manager.
        permissionCardManager.displayTagLinkingWarning(showWarning, showPowerWarning);
    }

    /**
     * Both loops visit only present cards, in dashboard_card_order.
     */
    public void onDashboardCardsPaused() {
        for (DashboardCardManager cm : getCardManagersPresent()) {
            cm.onDashboardPaused();
        }
    }

    public void onDashboardCardsResumed() {
        for (DashboardCardManager cm : getCardManagersPresent()) {
            cm.onDashboardResumed();
        }
    }

    public void addCustomTopCard() {
    }

    /**
     * 0 gives the localized "today", 1 "yesterday", and any other value, negatives included, is
     * the date that many days from now formatted as abbreviated month and day.
     */
    public CharSequence formatDate(int daysAgo) {
        CLog.v(TAG, "formatDate daysAgo=" + daysAgo);
        if (daysAgo == 0) {
            return getString(R.string.today);
        } else if (daysAgo == 1) {
            return getString(R.string.yesterday);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Subtracting days through Calendar handles month and year boundaries, for example 3
            // days before the first of a month lands in the previous month.
            calendar.add(Calendar.DATE, -daysAgo);
            Date date = calendar.getTime();
            // No locale is passed, so the month abbreviation follows the device's default locale.
            return new SimpleDateFormat("MMM d").format(date);
        }
    }

    /**
     * Runs logcat in dump mode with thread timestamps and returns the kept lines joined by
     * newlines; an IOException is logged and the lines gathered so far are returned.
     */
    public StringBuilder getLog() {
        StringBuilder sb = new StringBuilder();
        Process process = null;
        try {
            // The -d flag makes logcat print its buffer and exit, so the read loop ends at end of
            // stream instead of blocking.
            String[] command = new String[]{"logcat", "-d", "-v", "threadtime"};
            process = Runtime.getRuntime().exec(command);
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // keep lines of this process that come from OkHttp or from the app's known classes
                    if (line.contains(processId) &&
                            (line.contains("OkHttp") || checkLine(line))) {
                        // A line is kept when it contains this process id as text and either
                        // mentions OkHttp or passes checkLine; the pid test is a plain substring
                        // match anywhere in the line.
                        sb.append(line).append("\n");
                    }
                }
            }
        } catch (IOException e) {
            // The reader closes through try-with-resources before this handler runs.
            Log.e(TAG, "getLog failed", e);
        } finally {
            // The logcat process is destroyed even if reading failed part way.
            if (process != null) {
                process.destroy();
            }
        }
        return sb;
    }

    /**
     * Returns true when the line contains any of the listed class names or tags; since contains is
     * a substring test, short entries such as "Result" match many unrelated lines.
     */
    public boolean checkLine(String line) {
        return line.contains("DashboardFragment")

                || line.contains(ActivateTagFragment.TAG)
                || line.contains("AddFriendFragment")
                || line.contains(AddVehicleFragment.TAG)
                || line.contains("BatteryOptimizerFragment")
                || line.contains("ContactUsByEmailFragment")
                || line.contains("ContestInfoFragment")
                || line.contains("AppModelActivity")
                || line.contains("DwApp")
                || line.contains("DwApplication")
                || line.contains("DwFirebaseInstanceIdService")
                || line.contains(DwFragment.TAG)
                || line.contains("EarnedHistoryRewards")
                || line.contains("EditProfileFragment")
                || line.contains(EnableTagV1ActivateFragment.TAG)
                || line.contains(EnableTagV1InstallFragment.TAG)
                || line.contains(EnableTagV1NicknameFragment.TAG)
                || line.contains(EnableTagV1RegistrationFragment.TAG)
                || line.contains(EnableTagV1ScanFragment.TAG)
                || line.contains(EnableTagV1StartFragment.TAG)
                || line.contains(DwFragment.TAG)
                || line.contains("FaqFragment")
                || line.contains("HaveQueryFragment")
                || line.contains("HelpFragment")
                || line.contains("InvitationsDialogFragment")
                || line.contains("InviteFriendsFragment")
                || line.contains("LeaderboardFragment")
                || line.contains("LinkSensorFragment")
                || line.contains(LinkTagScanFragment.TAG)
                || line.contains(LinkTagSuccessFragment.TAG)
                || line.contains(DwFragment.TAG)
                || line.contains("LoginAuthPinFragment")
                || line.contains("LoginRequestPinFragment")
                || line.contains("ManualRecordFragment")
                || line.contains("MarketingMaterialsManager")
                || line.contains("MobileConfigErrorScreenFragment")
                || line.contains("MoreFragment")
                || line.contains("PanicButtonTestFragment")
                || line.contains("PassThroughManager")
                || line.contains("PermissionFragment")
                || line.contains("ProfileFragment")
                || line.contains(RegisterTermsFragment.TAG)
                || line.contains(RegistrationFragment.TAG)
                || line.contains("RequestBluetoothPermissionFragment")
                || line.contains("RequestLocationPermissionFragment")
                || line.contains(DwFragment.TAG)
                || line.contains("RewardsFragment")
                || line.contains("ServerContentRefreshService")
                || line.contains("ServiceNotificationReceiver")
                || line.contains("SettingsFragment")
                || line.contains("SplashActivity")
                || line.contains("StreaksFragment")
                || line.contains("TabActivity")
                || line.contains("TabFragment")
                || line.contains(TagActivationRunningFragment.TAG)
                || line.contains(TagDiagnosticsFragment.TAG)
                || line.contains(TermsAndConditionsFragment.TAG)
                || line.contains(TermsAndConditionsViewFragment.TAG)
                || line.contains(DwFragment.TAG)
                || line.contains(TipsViewPagerFragment.TAG)
                || line.contains("TrackMyVehiclesActivity")
                || line.contains("TrendsFragment")
                || line.contains("TrialExpiredFragment")
                || line.contains("TripDetailActivity")
                || line.contains("TripDetailFeedbackDialog")
                || line.contains(TripListFragment.TAG)
                || line.contains("UpdateChecker")
                || line.contains("VariableLeaderboardFragment")
                || line.contains(VehicleDetailFragment.TAG)
                || line.contains(VehiclesForActivationFragment.TAG)
                || line.contains(VehiclesFragment.TAG)
                || line.contains(VehiclesV1Fragment.TAG)
                || line.contains("WelcomeFragment")
                || line.contains("WelcomeFragment")
                || line.contains("ActivityRecognitionWarn")
                || line.contains("BatteryWarningTextView")
                || line.contains("BTLETextView")
                || line.contains(ContactDialog.TAG)
                || line.contains("EmailDialog")
                || line.contains("GpsWarningTextView")
                || line.contains("GraphListView")
                || line.contains("HeaderGridView")
                || line.contains("InternetConnectionWarningTextView")
                || line.contains("ActivityRecognitionWarn")
                || line.contains("ProfilePhotoHandler")
                || line.contains("RatingDialog")
                || line.contains("SkipPermissionsDialog")
                || line.contains("SocialFeatures")
                || line.contains("TagConnectionStateTextView")
                || line.contains("TimerPanicDialogFragment")

                || line.contains("AddFakeTripDialog")

                || line.contains("ActiveRewardsFragment")
                || line.contains(AvisHelpFragment.TAG)
                || line.contains("AvisProfileFragment")
                || line.contains("TripDetailActivity")

                || line.contains("CategoryFragment")
                || line.contains("ContactUsFragment")
                || line.contains("DriveFragmentPlanHolder")
                || line.contains("AppModelActivity")
                || line.contains("FinishQuestionsFragment")
                || line.contains(GettingStartedFragment.TAG)
                || line.contains(HowActiveRewardsWorkFragment.TAG)
                || line.contains(LinkStartFragment.TAG)
                || line.contains("OnlineAssessmentsFragment")
                || line.contains("OnlineQuestionnaireFragment")
                || line.contains("PurchaseHistoryFragment")
                || line.contains(DwFragment.TAG)
                || line.contains("QuestionsFragment")
                || line.contains("ReviewAnswersFragment")
                || line.contains("RewardsHistoryFragment")
                || line.contains(DwFragment.TAG)

                || line.contains("WelcomeItemFragment")
                || line.contains("AvisDashboardFragment")
                || line.contains("ChooseRewardFragment")
                || line.contains("WalletFragment")
                || line.contains("WalletSuccessFragment")

                || line.contains("PowerButtonPanicAlertTrigger")
                || line.contains("AppAnalytics")
                || line.contains("GroupManager")
                || line.contains("Result")
                || line.contains("LocationPermissionDialog")
                || line.contains("SimpleDialog")
                || line.contains("TagLinkingDialog")
                || line.contains("UpdateAppDialog")
                || line.contains("WalletConfirmDialog")
                || line.contains("DarkFragment")
                || line.contains("DarkModeManager")
                || line.contains("DarkFragment")
                || line.contains("CropImage")
                || line.contains("CropImageView")

                || line.contains(AchievementsCardManager.TAG)
                || line.contains(LatestTripCardManager.TAG)
                || line.contains(LeaderboardCardManager.TAG)
                || line.contains("PermissionCardManager")
                || line.contains("PersonalInsightsCardManager")
                || line.contains("ActiveRewardsCardManager")
                || line.contains(StreaksCardManager.TAG)
                || line.contains("TrendsCardManager")

                || line.contains(BadgeAdapter.TAG)
                || line.contains("ContactAdapter")
                || line.contains("DashScoreAdapter")
                || line.contains(FamilyTripAdapter.TAG)
                || line.contains(LeaderboardAdapter.TAG)
                || line.contains(LinkedVehicleAdapter.TAG)
                || line.contains("PersonalInsightsAdapter")
                || line.contains("RatingBarAdapter")
                || line.contains("RewardsHelper")
                || line.contains("StreaksAdapter")
                || line.contains("StreaksRecyclerAdapter")
                || line.contains(TipsViewPagerFragmentAdapter.TAG)
                || line.contains("TrendsAdapter")
                || line.contains(TripAdapter.TAG)

                ;
    }

    // Divisor for the debug crash menu item; set to 0 when the options menu is built.
    private int crashDivisor = 1;

    /**
     * Leaderboards depend on a build resource, rewards and personal insights on remote client
     * configuration; the other four cards are always registered.
     */
    public void registerDashboardCardManagers() {
        mDashboardCardMap.put(getString(R.string.card_id_trends), new TrendsCardManager());
        mDashboardCardMap.put(getString(R.string.card_id_latest_trip), new LatestTripCardManager());
        if (getResources().getBoolean(R.bool.enableLeaderboards)) {
            mDashboardCardMap.put(getString(R.string.card_id_leaderboards), new LeaderboardCardManager());
        }
        mDashboardCardMap.put(getString(R.string.card_id_achievements), new AchievementsCardManager());
        mDashboardCardMap.put(getString(R.string.card_id_streaks), new StreaksCardManager());

        // When the client config value is false the card has no manager, so isCardPresent is false
        // and the card is never inflated.
        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_enable_rewards))) {
            mDashboardCardMap.put(getString(R.string.card_id_rewards), new RewardsCardManager());
        }
        if (DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_personal_insights))) {
            mDashboardCardMap.put(getString(R.string.card_id_personal_insights), new PersonalInsightsCardManager());
        }
    }

    /**
     * Runs after onCreate registration and before inflation, so a card disabled here is skipped by
     * addVariableDashboardCards.
     */
    public void configureDashboadCardManagers() {

        // Don't add the family card if we don't support family sharing or the current is not driving in groups
        if (GroupManager.get().isFamilySharingEnabled() && !GroupManager.get().shouldShowFamilyCard()) {
            // The family sharing card is disabled only when sharing is enabled but the user should
            // not see the card; this relies on a manager being registered under that key.
            getCardManager(R.string.card_id_family_sharing).setEnable(false);
        }

    }

    /**
     * Creates a new adapter on every call; initializeComponents stores the one it gets.
     */
    public DashScoreAdapterIF getDashScoreAdapter() {
        return new DashScoreAdapter(mActivity, mFragmentView);
    }

    /**
     * Assigns the field as well as returning it, so the field is set even before
     * initializeComponents stores the result again.
     */
    public PermissionCardManager getPermissionCardManager() {
        return permissionCardManager = new PermissionCardManager(mActivity, mFragmentView, this);
    }

    /**
     * Order matters to later steps: these objects must exist before cards are inflated and before
     * onResume uses the permission card manager.
     */
    public void initializeComponents() {
        mGeocodeAdapter = new GeocodeAdapter(mActivity);
        mDashScoreAdapter = getDashScoreAdapter();
        permissionCardManager = getPermissionCardManager();
    }

    /**
     * Returns FORCED while the static flag is set and OK otherwise; it does not clear the flag.
     */
    public Delay getDelay() {
        Delay delay;
        if (FORCE_REFRESH) {
            delay = Delay.FORCED;
        } else {
            delay = Delay.OK;
        }
        return delay;
    }

    /**
     * A later call with the same key replaces the earlier manager.
     */
    public void putDashboardCardManager(String key, DashboardCardManager cardManager) {
        if (mDashboardCardMap != null) {
            mDashboardCardMap.put(key, cardManager);
        }
    }

    /**
     * Empty here; the vitality token menu item calls it.
     */
    public void updateVitalityToken() {

    }

    /**
     * Returns null when no manager is registered for the key, so callers check isCardPresent
     * first.
     */
    public DashboardCardManager getCardManager(int resourceId) {
        return getCardManager(getString(resourceId));
    }
    public DashboardCardManager getCardManager(String key) {
        return mDashboardCardMap.get(key);
    }

    public boolean isCardPresent(final int resourceId) {
        return isCardPresent(getString(resourceId));
    }
    /**
     * Null-safe: an unregistered key returns false instead of throwing.
     */
    public boolean isCardPresent(final String key) {
        DashboardCardManager card = mDashboardCardMap.get(key);
        return card != null && card.isPresent();
    }

    /**
     * Keys listed in the order array but absent from the map or not present are skipped, so the
     * result follows the configured order.
     */
    public ArrayList<DashboardCardManager> getCardManagersPresent() {
        ArrayList<DashboardCardManager> mCardManagers = new ArrayList<>();
        for (String key : getResources().getStringArray(R.array.dashboard_card_order)) {
            if (isCardPresent(key)) {
                mCardManagers.add(getCardManager(key));
            }
        }
        return mCardManagers;
    }
    public LinearLayout getContainer() {
        return mDashboardContainer;
    }

    /**
     * Computed once when the class loads; getLog uses it to keep only lines carrying this process
     * id.
     */
    private static final String processId = Integer.toString(android.os.Process.myPid());

    public boolean mIsFleetMilesLayoutEnabled=false; // is the fleet dashboard distance layout enabled

    /**
     * Adds each enabled, registered card's view in dashboard_card_order, calls addCustomTopCard
     * for the custom key and logs any key with no manager.
     */
    private void addVariableDashboardCards(ViewGroup mContainer) {
        // Needs an attached activity because it reads resources and card managers inflate views
        // against it.
        if (getActivity() == null) {
            throw new IllegalStateException("Can't call 'addVariableDashboardCards' until activity is created");
        }

        for (String key : getResources().getStringArray(R.array.dashboard_card_order)) {

            DashboardCardManager cardManager = mDashboardCardMap.get(key);
            if (cardManager != null) {

                // A card disabled by configureDashboadCardManagers is logged and gets no view; an
                // enabled one builds its view from this fragment and the container.
                if(cardManager.isEnabled()){
                    View view = cardManager.onActivityCreated(this, mContainer);
                    mContainer.addView(view);
                } else {
                    CLog.v(TAG, "Skipped loading dashboard card: " + key);
                }

            } else if (key.equals(getString(R.string.card_id_custom))) {
                // The custom key has no manager and goes to the addCustomTopCard hook, which does
                // nothing in this class.
                addCustomTopCard();
            } else {
                CLog.w(TAG, "Unregistered dashboard card key: " + key);
            }

        }
    }

    /**
     * Builds the message layout lazily and rebuilds it when the webview is no longer found in the
     * fragment view, so a recreated view gets a fresh layout.
     */
    public View getMessageLayout() {
        // Build the message layout
        if (mMessageLayout == null
                // page was refreshed
                || mFragmentView.findViewById(R.id.dash_message_webview) == null) {
            // Inflated with no parent, then attached explicitly below at a fixed position.
            mMessageLayout = mInflater.inflate(R.layout.message_layout, null);
            TextView title = (TextView) mMessageLayout.findViewById(R.id.message_title);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            // Index 2 places it after the first two children; addView throws if the container
            // holds fewer than two children.
            mDashboardContainer.addView(mMessageLayout, 2);
            CLog.v(TAG, "Created message layout");
        }
        return mMessageLayout;
    }

    /**
     * Shows the dialog through the fragment's own fragment manager, tagged "AddFakeTripDialog".
     */
    private void showAddingFakeTripDialog() {
        AddFakeTripDialog dialog = AddFakeTripDialog.Companion.newInstance();
        dialog.show(requireFragmentManager(), "AddFakeTripDialog");

    }

}
