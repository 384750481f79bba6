/*
 * Runs the app's main screen flow on top of TabActivity. It turns string tags into new fragments,
 * dialogs or activities, passes back presses and permission results on, and routes deep links once
 * the user is authenticated. An inner Subscriber is on the event bus from onStart to onStop. It
 * reacts to login, registration, logout, profile, trip-list, vehicle and version events, and
 * updates the shared fields mProfile, mIsAuthenticated, mCachedVehicles and the trip adapter. A
 * panic-alert observer subscribed in onCreate drives a timer dialog, and flags defer its show and
 * dismiss until the activity is running. Each resume refreshes account data, handles any pending
 * link, and may compare the installed version with a built-in one, showing an update dialog when
 * remote config allows it.
 */
package com.talvario.ixviria.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.appsee.Appsee;
import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.autolink.ActivateTagService;
import com.talvario.ixviria.app.configuration.ClientConfiguration;
import com.talvario.ixviria.app.configuration.ConfigType;
import com.talvario.ixviria.dao.AppDatabase;
import com.talvario.ixviria.darkmode.DarkModeManager;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.types.DarkModeTreatments;
import com.talvario.ixviria.types.MilesKmPreference;
import com.talvario.ixviria.types.PermissionGranted;
import com.talvario.ixviria.ui.ActivateSensorFragment;
import com.talvario.ixviria.ui.ActiveRewardsFragment;
import com.talvario.ixviria.ui.AvisHelpFragment;
import com.talvario.ixviria.ui.AvisProfileFragment;
import com.talvario.ixviria.ui.ContactUsFragment;
import com.talvario.ixviria.ui.DataPrivacyAbout;
import com.talvario.ixviria.ui.DataPrivacyFragment;
import com.talvario.ixviria.ui.DriveFragment;
import com.talvario.ixviria.ui.DriveFragmentPlanHolder;
import com.talvario.ixviria.ui.HowActiveRewardsWorkFragment;
import com.talvario.ixviria.ui.OnlineAssessmentsFragment;
import com.talvario.ixviria.ui.OrderSensorSuccessfulFragment;
import com.talvario.ixviria.ui.OrderSensorsFragment;
import com.talvario.ixviria.ui.PurchaseHistoryFragment;
import com.talvario.ixviria.ui.RewardsHistoryFragment;
import com.talvario.ixviria.ui.VitalityDashboardFragment;
import com.talvario.ixviria.ui.WalletFragment;
import com.talvario.ixviria.util.new_panic_flow.PowerButtonPanicAlertTrigger;
import com.talvario.ixviria.widgets.BadgeDialog;
import com.talvario.ixviria.widgets.DwWebViewClient;
import com.talvario.ixviria.widgets.SocialFeatures;
import com.talvario.ixviria.widgets.TimerPanicDialogFragment;
import com.talvario.sdk.AccountManager;
import com.talvario.sdk.BatteryMonitor;
import com.talvario.sdk.CLog;
import com.talvario.sdk.DefaultCoreEnv;
import com.talvario.sdk.Model;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.ComparableVersion;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.PanicAlertStatus;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.instabug.library.util.threading.PoolProvider;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Extends TabActivity, whose showFragment, popBackStack, showFirstFragment, getModel and toolbar
 * fields are used throughout, and receives cancel from the panic timer dialog. Several public
 * methods return null or do nothing here, as hooks for a subclass.
 */
public class DwApp extends TabActivity implements TimerPanicDialogFragment.DialogCancel {

    public static final String TAG = DwApp.class.getSimpleName();
    public static final String USER_TICKETS_SHOWN_LAST = "USER_TICKETS_SHOWN_LAST";
    public static final String USER_ELIGIBLE_FOR_COMPETITION = "USER_ELIGIBLE_FOR_COMPETITION";
    public static final String USER_ENTERED_LOCATION = "USER_ENTERED_LOCATION";
    public static final String TRIP_METRICS_POPUP = "TRIP_METRICS_POPUP_FLOAT";
    public static final String FB_CONNECT = "FBCONNECT";
    public static final String APP_OPEN_COUNT = "APP_OPEN_COUNT";

    // Shared Preferences for the promo code
    public static final String PREF_PROMO_CLICKED = "PREF_PROMO_CLICKED";
    public static final String PREF_IN_APP_JUST_LOG_IN = "PREF_IN_APP_JUST_LOG_IN";
    public static final String PREF_USER_SET_EMAIL = "PREF_USER_SET_EMAIL";

    /**
     * Star-rating thresholds. onCreate replaces these defaults with values read from resources, so
     * anything reading them before the first onCreate sees 1, 2 and 5.
     */
    public static float RATING_LOW = 1.0f;
    public static float RATING_MEDIUM = 2.0f;
    public static float RATING_HIGH = 5.0f;

    public static final String SUPPRESS_ENABLE_TAG_PROMPT = "ENABLE_TAG_SKIPPED";

    /**
     * Reset to false in every onPause, so setting it only has an effect until the activity next
     * pauses.
     */
    public static boolean SKIP_ENABLE_TAG_PROMPT;

    /**
     * True between onStart and onStop. The panic dialog code only shows or dismisses its fragment
     * while this is true, and otherwise defers the work through flags.
     */
    private boolean isRunning;

    private Subscriber mSubscriber;

    /**
     * Intent data captured in onCreate. onResume hands it to handleLink once and then sets it to
     * null.
     */
    public Uri mData;

    /**
     * Fragment last created by getNewFragment, or null if the tag was unknown. onBackPressed logs
     * its analytics title and gives it the first chance to consume the back press.
     */
    public DwFragment mCurrentFragment;

    // guards mCurrentFragment, which may be set from more than one thread
    private final Object currentFragmentLock = new Object();

    private DwWebViewClient mWebViewClient;

    public boolean mIsAppSeeEnabled = false;
    public boolean mIsAuthenticated = false;
    public boolean isFleetUser;
    public DeepLinkHandler mDeepLinkHandler;
    public boolean methodForCheckingFleetUserWasCalled;
    public SharedPreferences.Editor editor;

    // Notification
    public int UPDATE_NOTIFICATION = 5604;

    // Tags handled by showing a dialog fragment
    public HashSet<String> mDialogFragmentTags = new HashSet<String>() { {
    } };

    // Tags handled by launching activity
    public HashSet<String> mActivityTags = new HashSet<String>() { {
    } };

    public SharedPreferences appPrefs;
    public TripAdapter mTripAdapter;

    /**
     * Hook that getNewFragment checks first. Returning null here sends every tag on to
     * getNewDefaultFragment.
     */
    public DwFragment getNewOverrideFragment(String tag) {
        return null;
    }

    public void onRegisterOrLoginSuccess() {
        // override me
    }

    /**
     * Use this method as a cue to launch the fragment for linking a tag with an id
     */
    public void openLinkTagScanFragment(final long nonBase64UserId) {
        // override me
    }

    /**
     * Maps a fragment tag to a new fragment instance; an override from the dark mode manager wins.
     * Returns null for an unknown tag.
     */
    public DwFragment getNewDefaultFragment(String tag) {
        // The dark mode manager gets the first chance to supply a fragment. Only when it returns
        // null is the tag compared with the known names below, and a null tag that reaches those
        // comparisons throws NullPointerException.
        DwFragment fragment;
        if ((fragment = mDarkModeManager.getNewOverrideFragment(tag)) != null)
            return fragment;
        else if (tag.equals("TabFragment"))
            return TabFragment.newInstance();
        else if (tag.equals("WelcomeFragment"))
            if (getResources().getBoolean(R.bool.isFacebookLoginEnabled))
                return WelcomeFacebookFragment.newInstance();
            else
                return WelcomeFragment.newInstance();
        else if (tag.equals(TripListFragment.TAG))
            return TripListFragment.newInstance();
        else if (tag.equals("LoginRequestPinFragment"))
            return LoginRequestPinFragment.newInstance();
        else if (tag.equals("LeaderboardFragment"))
            return LeaderboardFragment.newInstance();
        else if (tag.equals(TipsViewPagerFragment.TAG))
            return TipsViewPagerFragment.newInstance();
        else if (tag.equals("ProfileFragment"))
            return ProfileFragment.newInstance();
        else if (tag.equals("HelpFragment"))
            return HelpFragment.newInstance();
        else if (tag.equals("SettingsFragment"))
            return SettingsFragment.newInstance();
        else if (tag.equals("ManualRecordFragment"))
            return ManualRecordFragment.newInstance();
        else if (tag.equals(TagDiagnosticsFragment.TAG))
            return TagDiagnosticsFragment.newInstance();
        else if (tag.equals("ContestInfoFragment"))
            return ContestInfoFragment.newInstance();
        else if (tag.equals("FaqFragment"))
            return FAQFragment.newInstance();
        else if (tag.equals("InviteFriendsFragment"))
            return InviteFriendsFragment.newInstance();
        else if (tag.equals(TermsAndConditionsViewFragment.TAG))
            return TermsAndConditionsViewFragment.newInstance();
        else if (tag.equals("TrialExpiredFragment"))
            return TrialExpiredFragment.newInstance();
        else if (tag.equals("RequestLocationPermissionFragment"))
            return RequestLocationPermissionFragment.newInstance();
        else if (tag.equals("RequestBluetoothPermissionFragment"))
            return RequestBluetoothPermissionFragment.newInstance();
        else if (tag.equals("BatteryOptimizerFragment"))
            return BatteryOptimizerFragment.newInstance();
        else if (tag.equals(VehiclesFragment.TAG))
            return VehiclesFragment.newInstance(false);
        else if (tag.equals(VehiclesV1Fragment.TAG))
            return VehiclesV1Fragment.newInstance();
        else if (tag.equals(RegisterTermsFragment.TAG))
            return RegisterTermsFragment.newInstance();
        else if (tag.equals("AddFriendFragment"))
            return AddFriendFragment.newInstance();
        else if (tag.equals("EditProfileFragment"))
            return EditProfileFragment.newInstance();
        else if (tag.equals("VariableLeaderboardFragment"))
            return VariableLeaderboardFragment.newInstance();
        else if (tag.equals("MoreFragment"))
            return MoreFragment.newInstance();
        else if (tag.equals("DashboardFragment"))
            return DashboardFragment.newInstance();
        else if (tag.equals("TrendsFragment"))
            return TrendsFragment.newInstance();
        else if (tag.equals("StreaksFragment"))
            return StreaksFragment.newInstance();
        else if (tag.equals("PanicButtonTestFragment"))
            return PanicButtonTestFragment.newInstance();
        else if (tag.equals("RewardsFragment"))
            return RewardsFragment.newInstance();
        else if (tag.equals(LinkTagSuccessFragment.TAG))
            return LinkTagSuccessFragment.newInstance();
        else if (tag.equals(RegistrationFragment.TAG))
            return RegistrationFragment.newInstance();
        else if (tag.equals(AddVehicleFragment.TAG))
            return AddVehicleFragment.newInstance();
        else if (tag.equals("PersonalInsightsFragment"))
            return PersonalInsightsFragment.newInstance();
        else if (tag.equals("MobileConfigErrorScreenFragment")) {
            return MobileConfigErrorScreenFragment.newInstance();
        } else if (tag.equals("ActiveRewardsFragment")) {
            return ActiveRewardsFragment.newInstance();
        } else if (tag.equals(HowActiveRewardsWorkFragment.TAG)) {
            return HowActiveRewardsWorkFragment.newInstance();
        } else if (tag.equals("AvisDashboardFragment")) {
            return VitalityDashboardFragment.newInstance();
        } else if (tag.equals("AvisProfileFragment")) {
            return AvisProfileFragment.newInstance();
        } else if (tag.equals(AvisHelpFragment.TAG)) {
            return AvisHelpFragment.newInstance();
        } else if (tag.equals("ContactUsFragment")) {
            return ContactUsFragment.newInstance();
        } else if (tag.equals(VehiclesForActivationFragment.TAG)) {
            return VehiclesForActivationFragment.newInstance();
        } else if (tag.equals(TagActivationRunningFragment.TAG)) {
            return TagActivationRunningFragment.newInstance();
        } else if (tag.equals("DriveFragmentPlanHolder")) {
            return DriveFragmentPlanHolder.newInstance();
        } else if (tag.equals("DriveFragment")) {
            return DriveFragment.newInstance();
        } else if (tag.equals("OnlineAssessmentsFragment")) {
            return OnlineAssessmentsFragment.newInstance();
        }  else if (tag.equals("PermissionFragment")) {
            return PermissionFragment.Companion.newInstance();
        } else if (tag.equals("WalletFragment")) {
            return WalletFragment.Companion.newInstance();
        }  else if (tag.equals("RewardsHistoryFragment")) {
            return RewardsHistoryFragment.Companion.newInstance();
        } else if (tag.equals("EarnedHistoryRewards")) {
            return EarnedHistoryRewardsFragment.Companion.newInstance();
        }  else if (tag.equals("PurchaseHistoryFragment")) {
            return PurchaseHistoryFragment.Companion.newInstance();
        }   else if (tag.equals("DataPrivacyFragment")) {
            return DataPrivacyFragment.Companion.newInstance();
        } else if (tag.equals("DataPrivacyAbout")) {
            return DataPrivacyAbout.Companion.newInstance();
        } else if (tag.equals("OrderSensorsFragment")) {
            return OrderSensorsFragment.Companion.newInstance();
        } else if (tag.equals("ActivateSensorFragment")) {
            return ActivateSensorFragment.Companion.newInstance();
        } else if (tag.equals("OrderSensorSuccessfulFragment")) {
            return OrderSensorSuccessfulFragment.Companion.newInstance();
        } else {
            // An unknown tag is only logged. The method then returns null, and getNewFragment
            // passes that null on.
            CLog.e(TAG, "getNewFragment Unknown tag " + tag);
        }

        return null;
    }

    @Override
    public Fragment getNewFragment(String tag) {
        // Cleared first so that, if both lookups fail, mCurrentFragment ends up null rather than
        // still pointing at the previous screen.
        mCurrentFragment = null;

        // A subclass override wins, and the default mapping is used only when the override returns
        // null. Example: for "HelpFragment" this hook returns null, so getNewDefaultFragment
        // builds a HelpFragment and that instance becomes mCurrentFragment.
        DwFragment fragment = getNewOverrideFragment(tag);

        if (fragment == null) {
            fragment = getNewDefaultFragment(tag);
        }

        setCurrentFragment(fragment);

        // Returns the field just stored, which is null for an unknown tag.
        return mCurrentFragment;
    }

    public AppDatabase getAppDatabase() {
        return DwApplication.getApplication().getAppDatabase();
    }

    // public interface used by child activities throughout
    public void openTripActivity(final ProcessedTripSummary processedTripSummary) {
        // Passes the summary under the "processedTripSummary" extra key, so the detail activity
        // must read that same key.
        final Intent intent = new Intent(this, TripDetailActivity.class)
                .putExtra("processedTripSummary", processedTripSummary);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the social features first, whatever its request code.
        mSocialFeatures.onActivityResult(requestCode, resultCode, intent);
        // Request code 1223 is the app settings screen, opened from onRequestPermissionsResult
        // when the background location dialog can no longer be shown. On return the permission is
        // checked again. Only if the user granted it there is the local
        // location-permission-changed broadcast sent, and no PermissionGranted event is posted on
        // this path.
        if (requestCode == 1223) {
            int backgroundLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (backgroundLocationPermission == PackageManager.PERMISSION_GRANTED) {
                CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                Intent intent1 = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFragment != null) {
            // The back press is logged under the current fragment's analytics title before the
            // fragment gets a chance to consume it.
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mCurrentFragment.mAnalyticsTitle, getString(R.string.analytics_action_back));
            // A true return means the fragment handled back itself, so the default navigation is
            // skipped.
            if (mCurrentFragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public TripAdapter getTripAdapter() {

        return mTripAdapter;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setToolbarClickListener(View.OnClickListener listener) {
        if (mToolbar != null) {
            mToolbar.setOnClickListener(listener);
        }
    }

    /**
     * Creates the web view client on first use and primes it with buildWebView(null). Every later
     * call reuses that same instance.
     */
    private DwWebViewClient getWebView() {
        if (mWebViewClient == null) {
            mWebViewClient = new DwWebViewClient(this);
            mWebViewClient.buildWebView(null);
        }
        return mWebViewClient;
    }


    public void createTipAdapter() {
        // Replaces any earlier adapter. onTripListChanged fills whichever instance is current.
        mTripAdapter = new TripAdapter(this);
    }

    // applies default request options to the image loader for this activity
    private void setupGlide() {
        // Makes disk caching with DiskCacheStrategy.ALL the default for Glide requests made
        // through this activity.
        RequestManager requestManager = Glide.with(this);
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        requestManager.applyDefaultRequestOptions(requestOptions);
    }

    private DarkModeManager mDarkModeManager;


    /**
     * Registered for the local "RateApp" broadcast in onStart and removed in onStop, so the rating
     * dialog only appears while the activity is visible.
     */
    private final BroadcastReceiver rateAppReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            RateAppFragmentDialog d = new RateAppFragmentDialog();
            d.show(getSupportFragmentManager(), "RateApp");
        }
    };
    private SocialFeatures mSocialFeatures;
    /**
     * Null until the first successful vehicles response; see onVehiclesResponse.
     */
    private List<Vehicle> mCachedVehicles;

    /**
     * Thread started from onCreate that copies the old miles preference, so that preference work
     * runs off the main thread.
     */
    public class OnCreateRunnable extends Thread {
        private OnCreateRunnable() {
        }

        @Override public void run(){
            handleIsMilesPreferredOnUpgrade();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static rating thresholds are overwritten here from integer resources. The medium
        // threshold is read further down through TypedValue.getFloat instead.
        RATING_HIGH = getResources().getInteger(R.integer.star_rating_high_max_value);
        RATING_LOW = getResources().getInteger(R.integer.star_rating_low_max_value);

        TypedValue typedValue = new TypedValue();
        // Remote config is set up with developer mode and a single default, show_update_dialog set
        // to false, so the update dialog stays off until a fetched value turns it on.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        settingsBuilder.setDeveloperModeEnabled(true);
        mFirebaseRemoteConfig.setConfigSettings(settingsBuilder.build());
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("show_update_dialog", false);
        mFirebaseRemoteConfig.setDefaults(defaults);
        getResources().getValue(R.integer.star_rating_medium_max_value, typedValue, true);
        RATING_MEDIUM = typedValue.getFloat();

        // The miles-preference migration runs on its own thread while onCreate carries on, so the
        // order between it and later reads of isMilesPreferred is not fixed.
        new OnCreateRunnable().start();
        // The editor is created once and kept for the activity's lifetime. Changes made through it
        // are saved only when apply or commit is called on it.
        appPrefs = AppPrefs.get(this);
        editor = appPrefs.edit();

        mSocialFeatures = new SocialFeatures(this);
        mSocialFeatures.onCreate();

        // The assignment inside the condition runs only when the tracking resource is true, so
        // mIsAppSeeEnabled stays false otherwise. When it does run, it records whether the
        // configuration is in release mode, and tracking starts only in that case.
        if (getResources().getBoolean(R.bool.enableAppseeTracking)
                && (mIsAppSeeEnabled = getModel().getConfiguration().isReleaseMode())) {
            CLog.v(TAG, "AppSee enabled");
            Appsee.start(getString(R.string.appsee_api_key));
        }

        setupGlide();

        // getNewDefaultFragment, onPause and onStop use this manager without null checks, so it
        // has to be created here before any of them can run.
        mDarkModeManager = new DarkModeManager(this.mModel);
        mDeepLinkHandler = new DeepLinkHandler(this);
        mSubscriber = new Subscriber();
        createTipAdapter();
        // Saved for onResume, which passes it to handleLink and then clears it.
        mData = getIntent().getData();

        setAppFont(getString(R.string.default_font));

        String iso3 = Locale.getDefault().getISO3Language();
        CLog.v(TAG, "iso3=" + iso3);
        switch (iso3) {
            default:

        }

        // Used for opening the activity
        mActivityTags.add("TrackMyVehiclesActivity");
        // These registrations make showFragment start an activity or show a dialog for the two
        // tags. Without them, both tags would go to super.showFragment.
        mDialogFragmentTags.add("InvitationsDialogFragment");

        // Subscribes the panic observer. Its onSubscribe stores the Disposable in mSubscription,
        // which onDestroy disposes.
        PowerButtonPanicAlertTrigger.get(new DefaultCoreEnv(this)).subscribe(mObserver);
        getResources().getBoolean(R.bool.enable_instabug);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu_) {
        return super.onCreateOptionsMenu(menu_);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Either disposable may still be null if its subscription never started, hence the checks.
        if (mSubscription != null)
            mSubscription.dispose();

        if (updateVersionDisposable != null)
            updateVersionDisposable.dispose();
    }

    public void onLogoutFetchConfigFailure(Throwable throwable) {
        // Reached when the company configuration cannot be fetched after a logout.
        showFragment("MobileConfigErrorScreenFragment");
    }

    public void onLogoutFetchConfigSuccess(ClientConfiguration clientConfiguration) {
        // The deauthorized warning appears only when the resource enables it. The welcome screen
        // is shown either way.
        if (getResources().getBoolean(R.bool.authStateChangeWarning)) {
            showDialog(R.string.deauthorizedTitle, R.string.deauthorizedContent, false);
        }

        showFragment("WelcomeFragment");
    }

    @Override public boolean onMenuOpened(final int featureId, Menu menu_) {
        if (menu_ != null) {
            // Analytics are sent only for a non-null menu. The super call runs in both cases.
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_overflow_menu, R.string.analytics_action_tap, "Overflow-Menu", 0);
        }
        return super.onMenuOpened(featureId, menu_);
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents flagged as coming from the activation service are handled here. The back
        // stack is popped first, so both branches start from a clean stack.
        if (intent != null && intent.getBooleanExtra("from_activation_service", false)){
            popBackStack(true);

            // A tag already in use sends the user to the first fragment with an error dialog whose
            // button only closes it.
            if (intent.getBooleanExtra("tag_already_in_use", false)) {
                showFirstFragment();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.activation_in_use_error_title)
                        .setMessage(getString(R.string.activation_in_use_error_message, getString(R.string.app_name)))
                        .setPositiveButton(R.string.activation_in_use_error_positive,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
                // Otherwise the activation-running screen becomes the warp target, with the
                // intent's extras as its bundle. Both are set before showFirstFragment is called,
                // so they are in place when it runs.
                mWarpToFragment = TagActivationRunningFragment.TAG;
                mWrapToFragmentBundle = intent.getExtras();
                showFirstFragment();
            }
        }
    }

    @Override public void onPause() {
        super.onPause();

        mDarkModeManager.onPause();

        SKIP_ENABLE_TAG_PROMPT = false;
    }

    // onRequestPermissionsResult is a callback using the Android 6.0 Request-Permission process
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] is examined, so in a multi-permission request the first permission
        // decides the outcome. An empty result array posts nothing.
        CLog.v(TAG, "onRequestPermissionsResult length=" + grantResults.length);
        PermissionGranted granted = null;
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request 200 is the foreground location request. From Android 10, background
                // location is checked too. If it is missing and the rationale flag is true, the
                // system dialog is shown again as request 1222. If the flag is false, the settings
                // screen opens as request 1223 and the answer returns through onActivityResult.
                // The broadcast is sent and FINE_LOCATION posted only when background location is
                // already granted, or on older versions.
                if (requestCode == 200) {
                    final int permissionNewCheck;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permissionNewCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        if (permissionNewCheck != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // shouldShowRequestPermissionRationale returns false once the user
                                // has chosen not to be asked again, and then the dialog can no
                                // longer be shown.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(
                                        DwApp.this,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                    // "Never ask again" unchecked
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1222);
                                } else {
                                    // "Never ask again" checked
                                    startActivityForResult(new Intent()
                                            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            .setData(Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null)), 1223);


                                    // Is going to be called onActivityResult
                                }

                            }
                        } else {
                            Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                            granted = PermissionGranted.FINE_LOCATION;
                        }
                    } else {
                        Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                        granted = PermissionGranted.FINE_LOCATION;
                    }


                } else if (requestCode == 1222) {
                    // Request 1222 is the follow-up background request made above. Granting it
                    // completes the location flow with the same broadcast and event.
                    Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                    granted = PermissionGranted.FINE_LOCATION;
                } else if (requestCode == 202) {
                    // Request 202 only posts EXTERNAL_STORAGE to the bus and sends no broadcast.
                    granted = PermissionGranted.EXTERNAL_STORAGE;
                    CLog.v(TAG, "onRequestPermissionsResult granted EXTERNAL_STORAGE");
                }
            }
        }

        // The event is posted to the bus through the handler 1000 ms later, not straight from this
        // callback. Example: granting request 202 posts EXTERNAL_STORAGE about a second after this
        // method returns.
        if (granted != null) {
            CLog.v(TAG, "onRequestPermissionsResult " + granted);
            final PermissionGranted fGranted = granted;
            getHandler().postDelayed(new Runnable() {
                @Override public void run() {
                    BusProvider.getInstance().post(fGranted);
                }
            }, 1000);
        }

    }

    @Override public void onResume() {
        super.onResume();

        getNotificationHelper().cancelNotificationsOnAppForegrounding();
        mSocialFeatures.activateApp();

        // A panic dialog that was created while the activity was stopped is shown now that it is
        // running again.
        if(shouldShowPanicDialog){
            showPanicDialog();
        }

        // Finishes a dismiss that was requested while the dialog could not be removed.
        dismissDialog();
        if (getResources().getBoolean(R.bool.enableUpdateNotification)) {
            getLastVersion();
        }

        // Account data is refreshed only for an authenticated user. Vehicles come from the network
        // when one is available, and otherwise from the locally linked list.
        if (isAuthenticated()) {
            // get profile info for display
            getModel().getAccountManager().loadProfile();
            getModel().getTripManager().loadTripList();

            getModel().getTripManager().pullTripList(Delay.OK, null);
            getModel().getTripManager().pullTripLabels(Delay.OK, null);

            if (getModel().isNetworkAvailable()) {
                getModel().getVehicleTagsManager().pullVehicles(Delay.NONE, null);
            }
            else {
                getModel().getVehicleTagsManager().loadLinkedVehicles();
            }

        }

        // handleLink ignores the link when the user is not authenticated, but the data is cleared
        // anyway, so that link is dropped.
        if (mData != null) {
            handleLink(mData);

            // set data to null to prevent multiple retrievals of the same intent data
            mData = null;
        }

        // Runs on every resume, so device settings receive the Firebase token as soon as one
        // exists.
        setFirebaseId();
    }

    @Override public void onStart() {
        // Set before super.onStart, and cleared before super.onStop below, so code called from
        // those supers already sees the new state.
        isRunning = true;
        super.onStart();

        // The bus subscriber is registered only between onStart and onStop, so it does not receive
        // events posted while the activity is stopped.
        BusProvider.getInstance().register(mSubscriber);
        // The authenticated flag is refreshed from the model on every start, because auth events
        // posted while unregistered were not delivered.
        mIsAuthenticated = getModel().isAuthenticated();
        CLog.v(TAG, "isAuthenticated=" + mIsAuthenticated);

        mSocialFeatures.onStart();
        mModel.getAccountManager().loadProfile();

        LocalBroadcastManager.getInstance(this).registerReceiver(rateAppReceiver, new IntentFilter("RateApp"));
    }

    @Override public void onStop() {
        isRunning = false;
        super.onStop();
        mSocialFeatures.onStop();
        mDarkModeManager.onStop();
        CLog.v(TAG, "onStop");

        BusProvider.getInstance().unregister(mSubscriber);

        // APP_OPEN_COUNT goes up by one on each stop, for example from 4 to 5. It is read and
        // written through AppPrefs.get() rather than the appPrefs field.
        int appOpenCount = AppPrefs.get().getInt(APP_OPEN_COUNT, 0);
        AppPrefs.get().edit().putInt(APP_OPEN_COUNT, appOpenCount + 1).apply();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rateAppReceiver);
    }

    @Override public void onTrimMemory(int level) {
        switch (level) {
            // The critical and complete levels run a collection and then fall through into the
            // next group, so they also flush the layout cache and collect again.
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
                System.gc();
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
                CLog.v(TAG, "onTrimMemory " + level);
                getResources().flushLayoutCache();
                System.gc();
                break;

            // UI_HIDDEN only requests a collection.
            case TRIM_MEMORY_UI_HIDDEN:
                CLog.v(TAG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN");
                System.gc();
                break;

            // Any other level is only logged.
            default:
                CLog.w(TAG, "onTrimMemory unknown level=" + level);
                break;
        }
    }

    /**
     * These web view helpers all share the single client created by getWebView().
     */
    public void updateWebViewHTML(View mainview, String html) {
        getWebView().setHtml(mainview, html);
    }

    // resulting view with attached webview
    public View getWebView(String html) {
        return getWebView().buildWebView(html);
    }

    public void showWebView(View view) {
        getWebView().showWebView(view, null);
    }

    public void showWebView(View view, String targetView) { getWebView().showWebView(view, targetView); }

    public void handleLink(Uri appLinkData) {
        // Links are ignored until the user is authenticated. mIsAuthenticated is refreshed in
        // onStart and by auth state events.
        if (!mIsAuthenticated) {
            CLog.w(TAG, "User is not authenticated, not handling deep link");
            return;
        }

        // The authority must be present, because both branches below match on it.
        if (appLinkData == null || appLinkData.toString() == null || appLinkData.getEncodedAuthority() == null) {
            CLog.e(TAG, "Deep link is null or malformed");
            return;
        }

        // The text between the first and second "=" becomes the target. Example: a link ending in
        // "?page=profile" splits into two parts, and deepLink[1] is "profile".
        final String[] deepLink = appLinkData.toString().split("=");

        // The link is routed when the resource string contains the link's authority; an exact
        // match is not required.
        if (getString(R.string.deep_link_open).contains(appLinkData.getEncodedAuthority())) {
            if (deepLink.length < 2) return;
            // Target-view names are tried before fragment keys. Fragment lookup uses the
            // lowercased value, but the FB_CONNECT check uses the original case, so only an exact
            // "FBCONNECT" adds the flag bundle.
            if (mDeepLinkHandler.isTargetView(deepLink[1])) {
                showTargetView(deepLink[1]);
            } else if (mDeepLinkHandler.containsKey(deepLink[1].toLowerCase())) {
                // Deep link by using provided string val
                CLog.v(TAG, "opening page: " + deepLink[1].toLowerCase());
                if(deepLink[1].equals(FB_CONNECT)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(FB_CONNECT, true);
                    showFragment(mDeepLinkHandler.getTag(deepLink[1].toLowerCase()), bundle);
                } else {
                    showFragment(mDeepLinkHandler.getTag(deepLink[1].toLowerCase()));
                }
            } else {
                CLog.e(TAG, "Malformed deep link: " + appLinkData.toString());
            }
        } else if (getString(R.string.deep_link_accept_invite).contains(appLinkData.getEncodedAuthority())) {
            // An invite link needs exactly one "=". The code after it goes to the friend manager,
            // and the leaderboard opens without waiting for the result.
            if (deepLink.length == 2) {
                final String code = deepLink[1];
                getModel().getFriendManager().pushAcceptFriendInvite(code, null);
                showFragment("VariableLeaderboardFragment");
            } else {
                CLog.e(TAG, "Malformed deep link: " + appLinkData.toString());
            }
        }
    }

    public Class getServiceClass() {
        return DwService.class;
    }

    public void setCurrentFragment(DwFragment fragment) {
        // Writes to mCurrentFragment through this setter hold currentFragmentLock.
        synchronized (currentFragmentLock) {
            mCurrentFragment = fragment;
        }
    }

    public List<Vehicle> getVehicles() {
        // Null until the first successful vehicles response. After that it is an empty list, not
        // null, when the user has no vehicles.
        return mCachedVehicles;
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        // Returns a new helper on each call, bound to the given context.
        return new DwNotificationHelper(context);
    }

    /**
     * Bus event handlers, registered in onStart and unregistered in onStop. Each method runs for
     * events of its parameter type and updates the activity's shared fields.
     */
    public class Subscriber {

        private Subscriber() {
        }

        @Subscribe public void clearDao(GroupManager.DaoClearData event) {
            // The Observable never emits. Subscribing on the io scheduler is what moves
            // clearAllTables off the main thread.
            Observable.create(emitter -> getAppDatabase().clearAllTables())
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }

        @Subscribe public void onAuthPinResponse(final AuthPinResponse<Profile> event) {
            CLog.v(TAG, "Dark onAuthPinResponse " + event);
            // Only a successful response stores the profile, informs the dark mode manager and
            // calls the login hook. The Crashlytics key is set only when a profile came with the
            // response.
            if (event.isSuccess) {
                mProfile = event.profile;
                mDarkModeManager.onAuthorized(mProfile);
                onRegisterOrLoginSuccess();

                if (event.profile != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("short_user_id", event.profile.shortUserId);
                }
            }
        }

        @Subscribe public void onAuthStateChange(AuthStateChange event) {
            CLog.v(TAG, "onAuthStateChange " + event);

            switch (event) {
                case DEREGISTERED:
                    // Guarded by mIsAuthenticated, so a repeated deregistration does nothing. It
                    // clears all app preferences and the image cache, then fetches the company
                    // configuration. Success shows the welcome screen and failure the config error
                    // screen, and a further fetch is scheduled right away.
                    if (mIsAuthenticated) {
                        mIsAuthenticated = false;
                        mDarkModeManager.onDeauthorized();
                        AppPrefs.get().edit().clear().apply();
                        clearImageCache();
                        DwApplication.mClientConfigManager.getProvider(ConfigType.REMOTE_COMPANY_CONFIG)
                                .fetchConfiguration(configuration -> DwApp.this.onLogoutFetchConfigSuccess(configuration),
                                        throwable -> DwApp.this.onLogoutFetchConfigFailure(throwable));
                        DwApplication.mClientConfigManager.scheduleFetch(ConfigType.REMOTE_COMPANY_CONFIG);

                    }
                    break;
                case AUTHENTICATED:
                    // refresh UI

                    DashboardFragment.FORCE_REFRESH = true;
                    // Forces the dashboard to refresh and marks the user authenticated. It resets
                    // distance units and result notifications to the resource defaults, then
                    // fetches the user configuration, whose failure shows the config error screen.
                    mIsAuthenticated = true;
                    setDefaultIsMilesPreferred();
                    getModel().getDeviceSettingsManager().setNotifyOnNewResults(getResources().getBoolean(R.bool.notifyOnNewResultsDefault));
                    setFirebaseId();
                    hideSoftKeyboard();
                    DwApplication.mClientConfigManager.getProvider(ConfigType.USER_CONFIG)
                            .fetchConfiguration(configuration -> { },
                                    throwable -> DwApp.this.showFragment("MobileConfigErrorScreenFragment")
                            );


                    break;
            }
        }

        @Subscribe public void onTripListChanged(TripList tripList) {
            CLog.v(TAG, "onTripListChanged");
            // When the tab screen exists, it takes the list itself. Otherwise the activity's
            // adapter is emptied, refilled and notified. Example: three trips with no tab screen
            // leave the adapter holding those three, and an empty list leaves it empty but still
            // refreshed.
            if (getSupportFragmentManager().findFragmentByTag("TabFragment") != null) {
                final TabFragment tabFragment = (TabFragment) getSupportFragmentManager().findFragmentByTag("TabFragment");
                tabFragment.updateTrips(tripList);
            } else {
                mTripAdapter.clear();
                if (tripList.trips.size() > 0) {
                    mTripAdapter.addAll(tripList.trips);
                }
                mTripAdapter.refresh();
                mTripAdapter.notifyDataSetChanged();
            }
        }

        @Subscribe public void onNewVersionAvailable(ComparableVersion version) {
            CLog.i(TAG, "onNewVersionAvailable " + version);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity(), DwNotificationHelper.DW_NOTIFICATION_CHANNEL)
                            .setSmallIcon(R.drawable.noti_bar_lollipop)
                            .setContentTitle(getString(R.string.update_title))
                            .setContentText(String.format(getString(R.string.update_to), getString(R.string.app_name), version));
            // opens the store page of this app
            final String packageName = getPackageName();
            final Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(getActivity(), 0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under UPDATE_NOTIFICATION, so a newer version notice replaces the previous
            // one.
            mNotificationManager.notify(UPDATE_NOTIFICATION, mBuilder.build());

        }

        @Subscribe public void onVehicleClearData(GroupManager.VehicleClearData event) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // Resets the stored vehicle_type to the all-vehicles string.
            editor.putString("vehicle_type", getString(R.string.tripListAllVehicles));
            editor.apply();
        }

        @Subscribe public void onVehiclesResponse(Vehicles vehicles) {
            CLog.v(TAG, "onVehiclesResponse " + vehicles);
            // A failed response leaves the cached list unchanged. A successful one with no
            // vehicles stores an empty list.
            if (vehicles.isSuccess) {
                if (vehicles.vehicles == null || vehicles.vehicles.size() == 0) {
                    mCachedVehicles = new ArrayList<>();
                } else {
                    mCachedVehicles = vehicles.vehicles;
                }
            }
        }

        @Subscribe public void onGetStartedClearData(GroupManager.GetStartedClearData event) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // Marks that the user has just logged in. The flag is stored through
            // getSharedPreferences(), not AppPrefs.
            editor.putBoolean(PREF_IN_APP_JUST_LOG_IN, true);
            editor.apply();
        }

        @Subscribe
        public void onProfileChanged(Profile profile) {
            // A null profile is ignored. Otherwise the short user id goes to SPService and
            // Crashlytics.
            if (profile != null) {
                mProfile = profile;
                SPService.getSPService(DwApp.this).setShortUserId(profile.shortUserId);
                FirebaseCrashlytics.getInstance().setCustomKey("short_user_id", profile.shortUserId);
            }
        }

        @Subscribe public void onRegisterResponse(RegisterResponse<Profile> event) {
            CLog.v(TAG, "Dark onRegisterResponse " + event);
            // Same steps as onAuthPinResponse, applied to a registration.
            if (event.isSuccess) {
                mProfile = event.profile;
                mDarkModeManager.onAuthorized(mProfile);
                onRegisterOrLoginSuccess();

                if (event.profile != null) {
                    FirebaseCrashlytics.getInstance().setCustomKey("short_user_id", event.profile.shortUserId);
                }
            }
        }
    }

    public void setShowMilesPreference(boolean showMiles) {
        // Stored in AppPrefs under show_miles_preference, the same key that
        // handleIsMilesPreferredOnUpgrade migrates from the SDK preferences.
        AppPrefs.get().edit().putBoolean("show_miles_preference", showMiles).apply();
    }

    @Override
    public boolean isMilesPreferred() {
        // Defaults to false, meaning kilometres, until a value is stored.
        return AppPrefs.get().getBoolean("show_miles_preference", false);
    }

    /**
     * Shows the dialog fragment or activity registered for the tag, otherwise replaces the top fragment.
     *
     * @param tag Fragment tag to replace the top fragment with
     * @param bundle Data to go with it as args
     */
    @Override
    public void showFragment(String tag, Bundle bundle) {
        // Routing goes to dialog tags first, then activity tags, then the superclass. Example:
        // "InvitationsDialogFragment" shows that dialog with the bundle as its arguments,
        // "TrackMyVehiclesActivity" starts that activity and ignores the bundle, and any other tag
        // replaces the top fragment.
        if (mDialogFragmentTags.contains(tag)) {
            InvitationsDialogFragment dialogFragment = null;

            if (tag.equals("InvitationsDialogFragment")) dialogFragment = InvitationsDialogFragment.newInstance();

            if (dialogFragment != null) {
                if (bundle != null) {
                    dialogFragment.setArguments(bundle);
                }
                dialogFragment.show(getSupportFragmentManager(), tag);
            }
            else {
                // A tag placed in mDialogFragmentTags without a matching branch above throws here
                // instead of doing nothing.
                throw new IllegalStateException("No dialog fragment defined for tag: " + tag);
            }
        } else if (mActivityTags.contains(tag)) {
            Intent startIntent = null;
            // The same rule holds for activity tags: an unmatched tag throws
            // IllegalStateException.
            if (tag.equals("TrackMyVehiclesActivity")) startIntent = new Intent(this, TrackMyVehiclesActivity.class);
            else throw new IllegalStateException("No activity defined for tag: " + tag);

            startActivity(startIntent);
        }
        else {
            super.showFragment(tag, bundle);
        }
    }

    @Override
    public void showFragment(String tag) {
        // The cast selects the Bundle overload explicitly.
        showFragment(tag, (Bundle) null);
    }

    public void fillBadge(final int position, List<Badge> badges, ImageView imageView) {
        // A position past the end, or a null entry, shows the no-data image and removes any click
        // listener an earlier call left on the view. Example: with three badges, position 3 takes
        // this branch.
        if (badges == null || badges.size() <= position || badges.get(position) == null) {
            Glide.with(this).load(R.drawable.achievement_no_data).into(imageView);
            imageView.setOnClickListener(null);
        } else {
            final Badge badge = badges.get(position);
            // Marketing materials fill in the badge's fields before they are used below.
            MarketingMaterialsManager.get(this).fill(badge);
            // Only achieved badges load an image here. An unachieved badge keeps whatever the view
            // already showed, but still gets the click listener.
            if (badge.isAchieved()) {
                Glide.with(this).load(badge.achievedUrl).centerCrop().into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    FragmentManager fm = getSupportFragmentManager();
                    DialogFragment badgeDialog = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl, badge.summary, badge.isAchieved(), getApplicationContext(), getModel(), false);
                    badgeDialog.show(fm, TAG);
                    // After the dialog is shown, the dialog instance itself is also posted to the
                    // bus.
                    BusProvider.getInstance().post(badgeDialog);
                }
            });
        }
    }

    public SocialFeatures getSocialFeatures() {
        return mSocialFeatures;
    }

    public boolean isFacebookEnabled() {
        return getResources().getBoolean(R.bool.isFacebookEnabled);
    }

    public boolean isFacebookInviteFriendsEnabled() {
        return getResources().getBoolean(R.bool.isFacebookInviteFriendsEnabled);
    }

    public boolean facebookIsLoggedIn() {
        // Reports logged in only when the resource enables Facebook and the social features also
        // say so.
        return isFacebookEnabled() && mSocialFeatures.isFacebookLoggedIn();
    }

    public void loginWithFacebook() {
        mSocialFeatures.loginWithFacebook();
    }

    public String getPkgName() {
        return getPackageName();
    }

    /**
     * True when a panic dialog was created but could not be shown because the activity was not
     * running. onResume then shows it.
     */
    private boolean shouldShowPanicDialog;
    /**
     * Set by cancel. dismissDialog acts only while this is true, and clears it once the dialog
     * reference is released.
     */
    private boolean shouldHidePanic;
    private TimerPanicDialogFragment timerPanicDialogFragment;

    @Override
    public void cancel() {
        // Cancelling drops any pending show and requests a hide. If the activity is stopped while
        // the dialog is attached, the hide waits for dismissDialog in onResume.
        shouldShowPanicDialog = false;
        shouldHidePanic = true;
        dismissDialog();
    }

    public void showPanicDialog(){
        // With no dialog yet, one is created, made non-cancelable and its timer started at once,
        // even if it cannot be shown yet. It is shown only while the activity is running;
        // otherwise the pending flag stays set.
        if(timerPanicDialogFragment == null){
            shouldShowPanicDialog = true;
            timerPanicDialogFragment = new TimerPanicDialogFragment(this);
            timerPanicDialogFragment.setCancelable(false);
            timerPanicDialogFragment.startTimer();
            if(isRunning){
                timerPanicDialogFragment.show(getSupportFragmentManager(), "timerPanicDialogFragment");
                shouldShowPanicDialog = false;
            }
        } else if(shouldShowPanicDialog && isRunning){
            timerPanicDialogFragment.show(getSupportFragmentManager(), "timerPanicDialogFragment");
            shouldShowPanicDialog = false;
        }
    }

    public void dismissDialog(){
        // Three cases follow. If the dialog is attached and the activity running, it is dismissed
        // and released. If it is not attached, it is only released. If it is attached but the
        // activity is stopped, nothing changes and the request waits for the next onResume.
        if(timerPanicDialogFragment != null && shouldHidePanic) {
            if (!timerPanicDialogFragment.isAdded() || isRunning){
                if(timerPanicDialogFragment.isAdded() && isRunning){
                    timerPanicDialogFragment.dismiss();
                    timerPanicDialogFragment = null;
                    shouldHidePanic = false;
                } else if(!timerPanicDialogFragment.isAdded()){
                    timerPanicDialogFragment = null;
                    shouldHidePanic = false;
                }
            }
        }
    }

    private final Observer<PanicAlertStatus> mObserver = new Observer<PanicAlertStatus>() {
        // Keeps the subscription so that onDestroy can dispose it.
        @Override public void onSubscribe(Disposable disposable) {
            mSubscription = disposable;
        }

        @Override public void onNext(PanicAlertStatus panicAlertStatus) {

            // Only PENDING alerts open the dialog, and only when none exists yet, so repeated
            // PENDING events do not stack dialogs.
            if (panicAlertStatus != null && panicAlertStatus.state == PanicAlertStatus.State.PENDING) {
                panicTriggered = true;
                if(timerPanicDialogFragment == null){
                    showPanicDialog();
                }
            }
        }

        @Override public void onError(Throwable throwable) {
            CLog.e(TAG, "PanicAlertStatus Error", throwable);
        }

        @Override public void onComplete() {
            CLog.i(TAG, "PanicAlertStatus Complete");
        }
    };

    public boolean isAuthenticated() {
        return mIsAuthenticated;
    }

    private void setFirebaseId() {
        // The token stored under FIREBASE_TOKEN is preferred, with the instance token as the
        // fallback. With neither, nothing is sent to device settings and only a warning is logged.
        String firebaseId = AppPrefs.get().getString("FIREBASE_TOKEN", null);
        if (firebaseId == null) {
            firebaseId = FirebaseInstanceId.getInstance().getToken();
        }
        if (firebaseId != null) {
            StringUtils.getShortenedString(firebaseId);
            getModel().getDeviceSettingsManager().setFirebaseId(firebaseId);
        } else {
            Log.w(TAG, "setFirebaseId: none found");
        }
    }

    /**
     * True from API 23 when the system is not exempting this package from battery optimizations.
     * False on older versions or when the power service is missing.
     */
    private boolean isBatteryOptimization() {
        boolean optimized = false;
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                optimized = true;
            }
        }
        return optimized;
    }

    private boolean checkPowerSaveEnabled() {
        // Power save is reported only from API 21, with a loaded configuration, and while in the
        // foreground; every other case returns false. The power service comes from PoolProvider's
        // context rather than from this activity.
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        boolean powerSaveEnabled = false;
        if (getModel() != null && getModel().getConfiguration() != null) {
            if (!isForeground()) {
                return false;
            }
            PowerManager powerManager = (PowerManager) PoolProvider.getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isPowerSaveMode()) {
                powerSaveEnabled = true;
            }
        }
        return powerSaveEnabled;
    }

    /**
     * Builds a quoted key=value pair. In the background the value is false. Otherwise battery
     * optimization, power save and low battery are checked in that order, and the first that
     * applies gives its warning text converted from HTML. Only if none applies is the value true.
     * Example: optimization off and power save on yields the power-save warning, even if the
     * battery is also low.
     */
    private String getBatteryMode() {
        boolean batteryOptimization = isBatteryOptimization();
        boolean powerSaveEnabled = checkPowerSaveEnabled();
        boolean lowBattery = !BatteryMonitor.get(this).isBatteryOkToRecordDrive();
        if (!isForeground()) {
            return "\"battery_mode\"=\"false\"";
        }
        if (batteryOptimization) {
            return "\"battery_mode\"=\"" + Html.fromHtml(getString(R.string.dashBatteryOptimizationWarning)) + "\"";
        }
        if (powerSaveEnabled) {
            return "\"battery_mode\"=\"" + Html.fromHtml(getString(R.string.dashPowerSaveWarning)) + "\"";
        }
        if (lowBattery) {
            return "\"battery_mode\"=\"" + Html.fromHtml(getString(R.string.dashLowBatteryWarning)) + "\"";
        }
        return "\"battery_mode\"=\"true\"";
    }

    private String getBluetoothMode() {
        Model model = getModel();
        // Defaults to false, and stays false when there is no model or configuration.
        String mode = "\"bluetoothEnabled\"=\"false\"";
        if (model != null && getModel().getConfiguration() != null) {
            AccountManager accountManager = getModel().getAccountManager();
            CustomerType customerType = accountManager != null ? getModel().getAccountManager().getCustomerType() : null;
            // trial and active customers keep the default value
            if (accountManager == null
                    || (customerType != CustomerType.TRIAL && customerType != CustomerType.VITALITY_ACTIVE)) {
                boolean bluetoothEnabled = getModel().getConfiguration().getActiveDriveDetector() != DriveDetectorType.TAG
                        || TagUtils.canBtScan(this);
                mode = "\"bluetoothEnabled\"=\"" + bluetoothEnabled + "\"";
            }
        }
        return mode;
    }

    private String getGPSMode() {
        // Location counts as granted only if coarse and fine are both granted, and from API 29
        // background location too. Before API 29, activity recognition is treated as granted.
        boolean locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationGranted = false;
        }
        boolean activityRecognitionGranted;
        if (Build.VERSION.SDK_INT >= 29) {
            activityRecognitionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationGranted = false;
            }
        } else {
            activityRecognitionGranted = true;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled;
        boolean gpsEnabled = true;
        // Without a location manager, both providers are assumed enabled.
        if (locationManager != null) {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsEnabled = false;
            }
        } else {
            networkEnabled = true;
        }
        // In the background the value is true, whatever the checks above found. In the foreground
        // the first failing check wins: activity recognition, then location permission, then the
        // GPS provider, then the network provider.
        if (!isForeground()) {
            return "\"location\"=\"true\"";
        }
        if (!activityRecognitionGranted) {
            return "\"location\"=\"" + Html.fromHtml(getString(R.string.dashActivityRecognitionWarning)) + "\"";
        }
        if (!locationGranted) {
            return "\"location\"=\"" + Html.fromHtml(getString(R.string.dashGpsPermissionWarning)) + "\"";
        }
        if (!gpsEnabled) {
            return "\"location\"=\"" + Html.fromHtml(getString(R.string.dashLocationWarning)) + "\"";
        }
        if (!networkEnabled) {
            return "\"location\"=\"" + Html.fromHtml(getString(R.string.dashNetLocWarning)) + "\"";
        }
        return "\"location\"=\"true\"";
    }

    private String getNotificationMode() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled is used from API 24. Earlier versions, or a missing manager,
        // report that there is no information.
        if (Build.VERSION.SDK_INT >= 24 && notificationManager != null) {
            return "\"notificationEnabled\"=\"" + notificationManager.areNotificationsEnabled() + "\"";
        }
        return "\"notificationEnabled\"=\"doesn't have info\"";
    }

    /**
     * Disposable for the panic-alert subscription. It is set in the observer's onSubscribe and
     * disposed in onDestroy.
     */
    private Disposable mSubscription;

    @Override public boolean showTargetView(String targetView) {
        // The promo-code target also records an analytics event and sets PREF_PROMO_CLICKED, then
        // its content is shown like any other target.
        if (targetView.equals("TARGET_VIEW_PROMO_CODE")) {
            Resources r = getResources();
            DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_dashboard, R.string.analytics_action_dashboard_click_HTML_promo_code_link, r.getString(R.string.analytics_actionlabel_action), 0);
            SharedPreferences.Editor editor = AppPrefs.get().edit();
            editor.putBoolean(PREF_PROMO_CLICKED, true);
            editor.apply();
        }
        // Create target view content
        String content = MarketingMaterialsManager.get(this).getTargetViewContent(targetView);
        // Returns true when content exists and a web view was shown for it. A key without content
        // is logged and returns false, which handleLink ignores.
        if(content != null) {
            View webView = getWebView(content);
            showWebView(webView, targetView);
            return true;
        }
        CLog.e(TAG, "No target view content for key " + targetView);
        return false;
    }

    public void openLinkSensorFragment() {
        // override me
    }

    public void openLinkTagScanFragment(final long userId, final String authToken) {
        // The token is dropped, and only the id reaches the one-argument hook.
        openLinkTagScanFragment(userId);
    }

    public DwApp getActivity() { return this; }

    public void showVehicleDetailFragment(Vehicle vehicle) {
        showFragment(VehicleDetailFragment.TAG, VehicleDetailFragment.newInstance(vehicle));
    }

    public int getMainMenuResId() {
        return R.menu.main;
    }

    private void setDefaultIsMilesPreferred() {
        // Maps the resource to a unit preference: 1 is KM, 2 is MILES, and anything else is
        // LOCALE, which picks miles only for the US country code. Example: resource 0 with a
        // United Kingdom locale stores false, and resource 2 stores true in every locale.
        int defaultKmMiles = getResources().getInteger(R.integer.localeKmMilesDefault);
        MilesKmPreference milesKmPreference;
        switch (defaultKmMiles) {
            case 1:  milesKmPreference = MilesKmPreference.KM;
                     break;
            case 2:  milesKmPreference = MilesKmPreference.MILES;
                     break;
            default: milesKmPreference = MilesKmPreference.LOCALE;
        }

        boolean isMiles;
        switch (milesKmPreference) {
            case LOCALE:    isMiles = "US".equals(Locale.getDefault().getCountry());
                            break;
            case MILES:     isMiles = true;
                            break;
            default:        isMiles = false; // KM
        }

        // Overwrites any earlier choice, and runs on each AUTHENTICATED event.
        setShowMilesPreference(isMiles);

        CLog.i(TAG, "setDefaultIsMilesPreferred " + isMiles);
    }

    // At upgrade, check for the old SDK value and supply that to the new setting. One time only.
    private void handleIsMilesPreferredOnUpgrade() {
        SharedPreferences sp = Sp.get();
        // Copies the old value from the SDK preferences into AppPrefs, then removes it there, so
        // later runs find no key and do nothing.
        if (sp.contains("show_miles_preference")) {
            boolean isMiles = sp.getBoolean("show_miles_preference", false);
            CLog.i(TAG, "handleIsMilesPreferredOnUpgrade milesPreferred=" + isMiles);
            setShowMilesPreference(isMiles);

            sp.edit().remove("show_miles_preference").apply();
        }
    }

    public void startActivationService(long encodedUserId, String vehicleId, long encodedVehId, String obdTagMacAddr) {
        Intent intent = new Intent(this, ActivateTagService.class);
        intent.putExtra("short_user_id", encodedUserId);
        intent.putExtra("vehicle_id", vehicleId);
        intent.putExtra("short_vehicle_id", encodedVehId);
        intent.putExtra("tag_mac_address", obdTagMacAddr);
        // From Android O the service has to be started as a foreground service, and it must then
        // call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public DarkModeTreatments.Mode getCurrentDarkMode() {
        return mDarkModeManager.getCurrentMode();
    }

    private boolean panicTriggered = false;

    public FirebaseRemoteConfig mFirebaseRemoteConfig;

    private void getLastVersion() {
        // Reads this package's installed versionName and passes it to checkAppVersion. Because of
        // subscribeOn(io), the callable and doOnNext both run on an io thread; observeOn only
        // moves the empty onNext to the main thread. Errors are printed, and the disposable is
        // kept for onDestroy.
        updateVersionDisposable = Observable.fromCallable(
                        () -> getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                .doOnNext(this::checkAppVersion)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(version -> { },
                        Throwable::printStackTrace,
                        Functions.EMPTY_ACTION,
                        Functions.emptyConsumer()
                );
    }

    private Disposable updateVersionDisposable;

    public Object checkAppVersion(String playstoreVersion) {
        // Finds the first run of three dot-separated numbers, with an optional fourth, in both the
        // built-in string and the argument.
        String regexVersion = "(\\d+)\\.(\\d+)\\.(\\d+)\\.?(\\d*)";
        Pattern pattern = Pattern.compile(regexVersion);
        String currentAppVersion = "TawProdRelease-2497-0aad13b-taw-prod-v3.0.23-prod";
        Matcher patternCurrentVersion = pattern.matcher(currentAppVersion);
        Matcher patternNewVersion = pattern.matcher(playstoreVersion);
        patternCurrentVersion.find();
        patternNewVersion.find();
        // Compares groups one to three in order, since groupCount is four, and stops at the first
        // difference. A lower built-in number opens the update dialog, and a higher one ends
        // without it. Example: built-in 2.5.1 against 2.6.0 is equal in group 1 and lower in group
        // 2, so the dialog path runs. A failed match or a parse exception ends the loop with no
        // dialog.
        for (int i = 1; i < patternNewVersion.groupCount(); i++) {
            try {
                float currentVer = Float.parseFloat(patternCurrentVersion.group(i));
                float newVer = Float.parseFloat(patternNewVersion.group(i));
                if (currentVer < newVer) {
                    updateAlertDialog();
                    break;
                } else if (currentVer > newVer) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
        // The return value carries nothing, and doOnNext ignores it.
        return null;
    }

    public void showUpdateDialogIfNeeded(AlertDialog.Builder builder, Void aVoid) {
        // The values just fetched are activated before they are read, so the flags reflect the
        // latest fetch.
        mFirebaseRemoteConfig.activate();
        updateLocalVariables();
        // A cancellable dialog gets a Cancel button. Otherwise the back button and touches outside
        // the dialog cannot close it.
        if (DIALOG_CANCELLABLE) {
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        } else {
            builder.setCancelable(false);
        }
        // The dialog is shown only when both the remote flag and the local resource allow it.
        if (UPDATE_DIALOG_ACTIVE && getResources().getBoolean(R.bool.update_dialog_enabled)) {
            builder.show();
        }
    }

    private void updateLocalVariables() {
        // No default is set for update_dialog_cancellable in onCreate, so it reads as false until
        // a fetched value arrives.
        UPDATE_DIALOG_ACTIVE = mFirebaseRemoteConfig.getBoolean("show_update_dialog");
        DIALOG_CANCELLABLE = mFirebaseRemoteConfig.getBoolean("update_dialog_cancellable");
    }

    /**
     * Static copies of the remote flags, refreshed by updateLocalVariables each time the dialog
     * might be shown.
     */
    public static boolean DIALOG_CANCELLABLE = false;
    public static boolean UPDATE_DIALOG_ACTIVE  = false;

    private void updateAlertDialog() {
        // The builder is created on the thread that ran checkAppVersion. The success listener
        // bound to this activity runs on the main thread, and the dialog is shown there.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.update_available_message);
        builder.setPositiveButton(R.string.update_now, (dialog, which) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))));
        // fetch(0L) allows an immediate fetch instead of reusing a cached result. The dialog waits
        // until the fetch succeeds, and nothing is shown if it fails.
        mFirebaseRemoteConfig.fetch(0L)
                .addOnSuccessListener(this, result -> showUpdateDialogIfNeeded(builder, result));
    }


}
