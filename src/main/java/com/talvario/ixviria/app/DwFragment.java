/*
 * Shared base for the app's screens. onCreate builds per-fragment API and preference services,
 * onCreateView inflates the subclass's mLayoutResId, and onActivityCreated binds the host DwApp
 * activity, its model, configuration, marketing text, user and analytics managers. Most helpers
 * read mActivity or mFragmentView, so they work only after onActivityCreated and onCreateView have
 * run. onResume and onPause work as a pair: resume picks the action bar title and current
 * fragment, starts a screen timer, registers on the event bus and logs a screen_view, while pause
 * logs the elapsed time and unregisters. Location permission results end in a local broadcast, and
 * dialog, toast, title and loading helpers are shared here too.
 */
package com.talvario.ixviria.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;

import com.appsee.Appsee;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.CountryService;
import com.talvario.ixviria.api.ErrorResponse;
import com.talvario.ixviria.api.RetrofitException;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.model.LogRequest;
import com.talvario.ixviria.dialog.SimpleDialog;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.talvario.ixviria.util.ErrorDialog;
import com.talvario.ixviria.util.SimpleDialogModel;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Profile;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.listeners.RemoteConfigSubscriber;
import app.listeners.DismissClickListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the app's fragments.
 */
public abstract class DwFragment extends Fragment {
    /**
     * Preference key read in onActivityCreated; when true, Google Analytics is set to dispatch
     * hits every second.
     */
    public static final String PREF_FAST_ANALYTIC_REPORTING = "PREF_FAST_ANALYTIC_REPORTING";
    public static String TAG = "DwFragment";
    public Model mModel;
    public Configuration mConfig;
    public boolean mShowMenuManualRecord = false;
    public boolean mShowMenuEditTrips = false;
    /**
     * Layout inflated by onCreateView; subclasses must set it before the view is created, because
     * the default 0 is not a layout resource id.
     */
    public int mLayoutResId;
    /**
     * Title string resource, where 0 means none; onResume treats 0 and the top-level tab titles as
     * tab screens without an up arrow.
     */
    public int mTitleResId = 0;
    public CharSequence mTitle = "";
    public DwApp mActivity;
    public View mFragmentView;
    public CountryService countryService;
    public SPService spService;
    public LanteTraApiService lanteTraApiService;
    /**
     * Set on register and cleared on unregister, so each resume/pause cycle registers with the bus
     * at most once.
     */
    public boolean mIsBusRegistered = false;
    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    public String mCoachMarkTag = null;
    public String mAnalyticsTitle;
    /**
     * Screen reported to the analytics manager on resume and pause; NONE skips both reports.
     */
    public AppAnalyticsScreen mScreen = AppAnalyticsScreenCustom.NONE;
    public MarketingMaterialsManager mMarketing;
    /**
     * Padded icons built by getCenteredIcon, keyed by drawable resource id and kept for the life
     * of this fragment.
     */
    public Map<Integer, Bitmap> mIconCache = new HashMap<>();
    public UserManager mUserManager;
    public AppAnalyticsManager mAnalyticsManager;
    /**
     * Wall-clock time of the last onResume, used by onPause to work out how long the screen was
     * shown.
     */
    public long mCurrentTime;
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The server's message is used only when a RetrofitException has an error body whose
     * errorMessage holds non-empty text; any other throwable, or a body that fails these checks,
     * gives the generic no-response string.
     */
    private String getError(Throwable t) {
        if (t instanceof RetrofitException) {
            ErrorResponse errorResponse = ((RetrofitException) t).getErrorBodyAs();
            if (errorResponse != null && errorResponse.errorMessage != null && !TextUtils.isEmpty(errorResponse.errorMessage.message)) {
                return errorResponse.errorMessage.message;
            }
        }
        return this.getString(R.string.no_response_from_server);
    }

    public void finishLoading(ProgressBar progressBar, View view) {
        progressBar.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a bitmap twice as tall as the icon, with the icon in the top half and the bottom half
     * left transparent, so the icon's bottom edge sits at the vertical center; a 48x48 icon
     * becomes 48x96. Each resource is decoded once and then served from mIconCache.
     */
    public Bitmap getCenteredIcon(int resourceId) {
        if (!mIconCache.containsKey(resourceId)) {
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            Bitmap offsetBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight() * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(offsetBitmap);
            canvas.drawBitmap(iconBitmap, 0, 0, null);
            mIconCache.put(resourceId, offsetBitmap);
        }
        return mIconCache.get(resourceId);
    }

    /**
     * Get a marketing string with the given key, or the default (during dev)
     *
     * @param key          the id of the string in marketing materials
     * @param resourceId   the R.string.xxx string to show if there's no match
     * @param isProduction if true, use the marketing materials version
     * @return the best string of the choices
     */
    public String getMarketingString(String key, int resourceId, boolean isProduction) {
        // Outside production the localized application context is used, so the text follows the
        // app's chosen locale; in production mMarketing must already be set by onActivityCreated,
        // and an unknown key falls back to the fragment's own resources.
        if (!isProduction) {
            return DwApplication.getApplication().getLocalizedContext().getString(resourceId);
        }
        MarketingMaterial marketingMaterial = mMarketing.resolve(key);
        if (marketingMaterial != null) {
            return marketingMaterial.text;
        }
        return getString(resourceId);
    }

    public Model getModel() {
        return mModel;
    }

    public Bundle getProfileBundle(Profile profile, String nextPageName) {
        Bundle args = new Bundle();
        args.putParcelable("profile", profile);
        args.putString("nextPageName", nextPageName);
        return args;
    }

    /**
     * Returns false when no view has this id, but mFragmentView itself must already exist.
     */
    public boolean getSwitchValue(int switchId) {
        Switch switchInput = (Switch) mFragmentView.findViewById(switchId);
        if (switchInput == null) {
            return false;
        }
        return switchInput.isChecked();
    }

    public void handleError(String messageString, Throwable t, boolean showDialog) {
        // The stack trace is printed even when no dialog is wanted; when one is shown, an explicit
        // message wins over the one derived from the throwable.
        t.printStackTrace();
        if (!showDialog) {
            return;
        }
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.setTitle(getString(R.string.error));
        if (messageString != null) {
            errorDialog.setMessage(messageString);
        } else {
            errorDialog.setMessage(getError(t));
        }
        showErrorDialog(errorDialog);
    }

    public void hideSoftKeyboard() {
        mActivity.hideSoftKeyboard();
    }

    public boolean isNetworkAvailable() {
        // Relies on mActivity, which is set in onActivityCreated.
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        boolean result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        return result;
    }

    public boolean isSafe() {
        // Returns true only while the fragment is added, attached to an activity, not being
        // removed and has a view.
        if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null) {
            return false;
        }
        return true;
    }

    /**
     * Loads the Firebase remote config.
     *
     * @see RemoteConfigSubscriber
     */
    public Single<Boolean> loadFirebaseConfig() {
        // Nothing loads until subscription. Each subscriber runs the RemoteConfigSubscriber again.
        RemoteConfigSubscriber remoteConfigSubscriber = new RemoteConfigSubscriber(this);
        return Single.create(remoteConfigSubscriber);
    }

    /**
     * The entry is keyed by the stored short user id. The user name is cut to at most four
     * characters plus "...", so "abcdefg" logs as "abcd..." and "ab" as "ab...". Status code and
     * server message are added only for a RetrofitException, and the URL is the base_url resource
     * joined to the given path.
     */
    public void logRequest(String authUserName, String authPassword, String url, Throwable t, String request) {
        LogRequest logRequest = new LogRequest();
        logRequest.setShortUserId(this.spService.getShortUserId());
        if (!TextUtils.isEmpty(authUserName)) {
            logRequest.setUsername(authUserName.substring(0, Math.min(authUserName.length(), 4)) + "...");
        }
        if (!TextUtils.isEmpty(authPassword)) {
            // never put any part of the password into the log
            logRequest.setPassword("****");
        }
        logRequest.setUrl(this.getString(R.string.base_url) + url);
        logRequest.setRequest(request);
        if (t instanceof RetrofitException) {
            RetrofitException retrofitException = (RetrofitException) t;
            logRequest.setStatusCode(retrofitException.getCode());
            logRequest.setErrorMessage(this.getError(t));
        }
        CLog.i(TAG, logRequest.toString());
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // Everything below depends on the host being a DwApp, and the model and configuration are
        // read from it, so this cast has to come first.
        mActivity = (DwApp) getActivity();
        mModel = mActivity.getModel();
        mConfig = mModel.getConfiguration();

        DwApplication application = (DwApplication) mActivity.getApplication();
        // With fast reporting on, a dispatch period of one second makes Google Analytics send hits
        // almost at once.
        boolean isSync = mActivity.getSharedPreferences().getBoolean(PREF_FAST_ANALYTIC_REPORTING, false);
        if (isSync) {
            GoogleAnalytics analyticsManager = GoogleAnalytics.getInstance(mActivity);
            analyticsManager.setLocalDispatchPeriod(1);
        }
        // Materials start loading on a background thread here; getMarketingString relies on
        // mMarketing being set at this point.
        mMarketing = MarketingMaterialsManager.get(mActivity);
        mMarketing.setupOnBackgroundThread();

        mUserManager = UserManager.get(mActivity);
        mAnalyticsManager = application.AnalyticsManager;

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settings = new FirebaseRemoteConfigSettings.Builder();
        settings.setDeveloperModeEnabled(true);
        settings.setMinimumFetchIntervalInSeconds(6 * 60 * 60); // six hours
        FirebaseRemoteConfigSettings configSettings = settings.build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Replaces the action bar's up arrow with the app's back icon; this needs the activity to
        // have a support action bar.
        mActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icn_navbar_back_android);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1223 is the return from the app settings page opened in
        // onRequestPermissionsResult; the permission is read again rather than trusting
        // resultCode.
        if (requestCode == 1223) {
            boolean backgroundLocationPermissionGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (backgroundLocationPermissionGranted) {
                // back from the system settings with background location granted: announce the change
                CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are not called for this fragment.
        this.setHasOptionsMenu(true);
        // These services are created per fragment. onDestroy nulls countryService and
        // lanteTraApiService but keeps spService.
        this.lanteTraApiService = LanteTraApi.getInstance().getLanteTraApiService();
        this.countryService = CountryService.createCountryService(this.requireContext());
        this.spService = SPService.getSPService(this.requireContext());
        this.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settings = new FirebaseRemoteConfigSettings.Builder();
        settings.setDeveloperModeEnabled(true);
        settings.setMinimumFetchIntervalInSeconds(6 * 60 * 60); // six hours
        FirebaseRemoteConfigSettings configSettings = settings.build();
        this.mFirebaseRemoteConfig.setConfigSettings(configSettings);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Removes whatever the menu already holds, so subclasses that call super and then inflate
        // their own items start from an empty menu.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        CLog.v(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; getSwitchValue and setTextView look up views through mFragmentView.
        View v = inflater.inflate(mLayoutResId, container, false);
        mFragmentView = v;
        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Anything that runs after onDestroy must not use these two services.
        countryService = null;
        lanteTraApiService = null;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    public void onHelpClick() {
        if (null != mCoachMarkTag) {
            CLog.w(TAG, "Shoud show coach mark tag");
        } else {
            CLog.w(TAG, "Help shown with null coach mark tag");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Time on screen since onResume; resumed at 10000 ms and paused at 13500 ms gives 3500 ms.
        long durationMillis = System.currentTimeMillis() - mCurrentTime;
        DwApplication.AppAnalyticsSingleton.logScreenDisappeared(mAnalyticsTitle, durationMillis);
        // Mirrors the registration in onResume, so a paused fragment receives no bus events.
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
        if (mScreen != AppAnalyticsScreenCustom.NONE) {
            mAnalyticsManager.logScreenDidDisappear(mScreen);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result leads anywhere; denials and empty results from a cancelled
        // request are ignored.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // After a grant for request 200, background location is checked. On Android 10 and
            // later without it, the user is asked again (code 1222) when a rationale should be
            // shown, or else sent to this app's settings page (code 1223, handled in
            // onActivityResult). In every other case the change is broadcast at once.
            if (requestCode == 200) {
                boolean backgroundLocationPermissionGranted = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!backgroundLocationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            String[] permissionsArray = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                            requestPermissions(permissionsArray, 1222);
                        } else {
                            String packageName = DwApplication.getApplication().getPackageName();
                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null)), 1223);
                        }
                    }
                } else {
                    // this fragment asked for the permission, so it announces that
                    // location permissions have been granted
                    CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                    Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                }
            } else if (requestCode == 1222) {
                // background location was granted: announce the change
                CLog.v(TAG, "onRequestPermissionsResult broadcast ACTION_LOCATION_PERMISSION_CHANGED");
                Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // No title or a top-level tab title hands the current-fragment role to the fragment tagged
        // TabFragment and hides the up arrow; any other title goes in the action bar, and this
        // fragment becomes current with the up arrow shown.
        switch (mTitleResId) {
            case 0:
            case R.string.menu_active_rewards:
            case R.string.rewards:
            case R.string.app_name:
            case R.string.app_name_beta:
            case R.string.menu_dashboard:
            case R.string.menu_trip_list:
            case R.string.menu_rewards:
            case R.string.menu_profile:
            case R.string.menu_more:
            case R.string.menu_leaderboard:
            case R.string.menu_welcome:
                // The tagged fragment must be a DwFragment; when none is found, the activity's
                // current fragment stays as it was.
                DwFragment currentFragment = (DwFragment) getFragmentManager().findFragmentByTag("TabFragment");
                if (currentFragment != null) {
                    mActivity.setCurrentFragment(currentFragment);
                }
                mActivity.setDisplayHomeAsUpEnabled(false);
                break;
            default:
                setFragmentTitle(mTitleResId);
                mActivity.setCurrentFragment(this);
                mActivity.setDisplayHomeAsUpEnabled(true);
                break;
        }

        // Start of the on-screen interval that onPause measures.
        mCurrentTime = System.currentTimeMillis();

        if (mActivity.isAppseeEnabled()) {
            Appsee.startScreen(mAnalyticsTitle);
        }
        DwApplication.AppAnalyticsSingleton.logScreenAppearance(mAnalyticsTitle);

        // The flag keeps repeated resumes from registering twice; onPause clears it.
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
            CLog.d(TAG, "DwFragment bus registered");
        }
        if (mScreen != AppAnalyticsScreenCustom.NONE) {
            mAnalyticsManager.logScreenDidAppear(mScreen);
        }

        // The screen_* names are FirebaseAnalytics.Param/Event constants of later releases; the
        // served firebase-analytics 17.4.0 lacks them.
        Bundle bundle = new Bundle();
        // screen_name comes from the title resource when it is set and non-empty; untitled screens
        // get menu_tabs only when their class name contains TabFragment, and all other untitled
        // screens log no screen_name.
        if (mTitleResId != 0 && !TextUtils.isEmpty(this.getString(mTitleResId))) {
            bundle.putString("screen_name", this.getString(mTitleResId));
        } else {
            getClass().getName();
            if (getClass().getName().contains("TabFragment")) {
                bundle.putString("screen_name", this.getString(R.string.menu_tabs));
            }

        }
        // A null or empty short user id leaves the analytics user id unchanged and leaves
        // short_user_id out of the event.
        if (!TextUtils.isEmpty(spService.getShortUserId())) {
            // hand the short user id to the analytics client
            String shortUserId = spService.getShortUserId();
            mFirebaseAnalytics.setUserId(shortUserId);
            bundle.putString("short_user_id", spService.getShortUserId());
        }

        // added to indicate which class the user is currently using
        bundle.putString("screen_class", this.getClass().getName());

        mFirebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void onSyncClick() {
        // Subclasses that can sync override userRequestedSync; the base version only logs.
        userRequestedSync();
    }

    public void putSharedPreference(String key, boolean value, String tag) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        editor.putBoolean(key, value);
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        editor.apply();

        CLog.v(tag, "put k=" + key + " v=" + value);
    }

    /**
     * Remove the error loading layout from the fragment
     */
    public void removeLoadingErrorFragment() {
        // Looks only in the child fragment manager; nothing happens when no child has this tag.
        // commit() throws once the fragment's state has been saved, so this must run before that.
        Fragment fragment = this.getChildFragmentManager().findFragmentByTag("NoInternetConnectionFragment");
        if (fragment != null) {
            FragmentManager fragmentManager = this.getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }

    public void resetTitle() {
        setFragmentTitle(mTitleResId);
    }

    public void setFragmentTitle(int id) {
        // An id of 0 leaves the action bar title unchanged.
        if (id != 0) {
            CharSequence title = getString(id);
            mActivity.setActionBarTitle(title.toString());
        }
    }

    public void setFragmentTitle(String title) {
        mActivity.setActionBarTitle(title);
    }

    public void setPrivateViews(View... views) {
        getResources().getBoolean(R.bool.enable_instabug);
    }

    public void setTextView(int id, int valId) {
        String value = getString(valId);
        setTextView(id, value);
    }

    /**
     * Sets value to textview
     */
    public void setTextView(int id, String value) {
        // A null value, a missing inflated view or a missing TextView is logged and skipped rather
        // than thrown.
        if (value == null) {
            CLog.d(TAG, "value is null");
            return;
        }

        if (mFragmentView == null) {
            CLog.w(TAG, "fragmentView is null");
            return;
        }

        TextView textView = (TextView) mFragmentView.findViewById(id);
        if (textView == null) {
            CLog.d(TAG, "View is null");
            return;
        }

        textView.setText(value);
    }

    public void showErrorDialog(ErrorDialog errorDialog) {
        // getActivity() is the context, so this must be called while attached; the OK button
        // closes the dialog through the shared DismissClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String s = errorDialog.getMessage();
        builder.setMessage(s);
        builder.setTitle(errorDialog.getTitle());
        builder.setPositiveButton(R.string.ok, DismissClickListener.INSTANCE);

        builder.create().show();
    }

    public void showSimpleDialog(SimpleDialogModel dialogModel) {
        // Shown through the child fragment manager, so the dialog is tied to this fragment rather
        // than to the activity.
        SimpleDialog.Companion.newInstance(dialogModel).show(getChildFragmentManager(), "SimpleDialog");
    }

    public void startLoading(ProgressBar progressBar, View view) {
        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the content's space in the layout while the spinner shows; finishLoading
        // later hides the spinner with GONE.
        view.setVisibility(View.INVISIBLE);
    }

    public void toast(String msg, int id, int duration) {
        // The first argument becomes the log tag of the other overload, and the resource string is
        // what the toast shows.
        String title = this.getString(id);
        toast(msg, title, duration);
    }

    public void toast(String TAG, String msg, int duration) {
        // The parameter named TAG hides the class field, which is why the detached-case warning
        // names DwFragment.TAG; a fragment that is not added only logs.
        CLog.i(TAG, "toast: " + msg);
        if (!isAdded()) {
            CLog.w(DwFragment.TAG, "toast: no activity");
            return;
        }
        Toast.makeText(getActivity(), msg, duration).show();
    }

    /**
     * Allows fragments to override and takeover backpress, if they are something like a task/wizard
     *
     * @return true if the fragment has "taken over" this back-press and will handle it in
     * its own way.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * User has requested sync, but the fragment doesn't have a way to make that happen
     */
    public void userRequestedSync() {
        // just log this
        CLog.v(TAG, "userRequestedSync not implemented");
    }

}
