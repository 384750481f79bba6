/*
 * Hosts the app's fragments in one container with a named back stack, connects a Google API client
 * for location services between onStart and onStop, and renders static map thumbnails for drives.
 * requestStaticMap serves a cached bitmap at once, otherwise queues the request, or re-posts
 * itself every 2000 ms until a hidden lite-mode MapView has loaded. A daemon worker thread takes
 * queued requests one at a time, posts the map setup to the UI thread and waits up to 6000 ms on a
 * latch before taking the next. Subclasses supply fragments, target views and the notification
 * helper.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listeners.BackPressDialogListener;
import app.listeners.DriveMapSetupRunnable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.types.groups.Drive;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.util.CMTUncaughtExceptionHandler;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.Interceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses implement getNotificationHelper(Context), showTargetView and getNewFragment; the
 * first is called from onCreate, so it must work before the Google API client exists.
 */
public abstract class TabActivity extends AppModelActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String PERMISSION_TAG = "PermissionFragment";
    public static final String TAG = "TabActivity";
    /**
     * Static, so it is shared by every instance and holds the model of the most recently created
     * activity; showFirstFragment reads it for the authentication check.
     */
    public static Model mModel;
    private static final String GP_DIALOG_ERROR = "dialog_error";
    /**
     * The same request code is used for the resolution intent in onConnectionFailed and for the
     * error dialog in ErrorDialogFragment.
     */
    private static final int GP_REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Set from an intent extra by handleIntent and consumed, set back to null, by
     * showFirstFragment once it has been acted on.
     */
    public String mWarpToFragment = null;
    /**
     * Read only in showFirstFragment's non-tab warp branch, where it is passed as arguments and
     * then cleared so it is used once.
     */
    public Bundle mWrapToFragmentBundle = null;
    public boolean showFBLoginDialog = false;
    public boolean mIsBusRegistered = false;
    private boolean mIsForeground = false;
    /**
     * Stops onConnectionFailed from starting a second resolution or dialog while one is open;
     * cleared by onDialogDismissed when the error dialog closes.
     */
    public boolean mGpResolvingError = false;
    public GoogleApiClient mGpClient;
    public ErrorDialogFragment mGpsDialogFragment;
    public GooglePlayServicesState mGooglePlayServicesState = GooglePlayServicesState.CONNECTING;
    public Toolbar mToolbar;
    public Handler mHandler;

    private CharSequence mFragmentTitle;
    private CharSequence mAppTitle;

    public UserManager mUserManager;
    public NotificationHelper mNotificationHelper;

    public Fragment mCurrentFragment;

    /**
     * Unbounded queue, so put in requestStaticMap does not block; the worker thread blocks on take
     * until a request arrives.
     */
    private LinkedBlockingQueue<MapRequest> mStaticMapQueue = new LinkedBlockingQueue<>();
    /**
     * LruCache counts entries here since sizeOf is not overridden, so it keeps up to 20 bitmaps
     * keyed by drive id and evicts the least recently used beyond that.
     */
    public LruCache<String, Bitmap> mCache = new LruCache<>(STATIC_MAP_CACHE_SIZE_ITEMS);

    public Thread mStaticMapThread = null;
    public static final int STATIC_MAP_PROCESS_TIMEOUT_MS = 1000 * 6;

    /**
     * Stays null until the hidden map has finished its first load; requestStaticMap refuses to
     * queue work before then.
     */
    public GoogleMap mHiddenMapForStatic = null;
    public MapView mMapView = null;
    public static final int STATIC_MAP_PADDING_PX = 30;
    public static final int STATIC_MAP_CACHE_SIZE_ITEMS = 20;
    public static final int STATIC_MAP_LOAD_DELAY_MS = 500;
    public static final int MAPVIEW_NOT_READY_RETRY_INTERVAL_MS = 2000;
    private CmtOnBackStackChangedListener mBackstackListener = new CmtOnBackStackChangedListener();


    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptors installed by setAppFont act on
        // views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed first so a crash in any of the setup below reaches the handler.
        CMTUncaughtExceptionHandler.install();

        Sp.get(this);
        AppPrefs.get(this);
        mUserManager = UserManager.get(this);

        setContentView(R.layout.activity_tab);

        // Set up the action bar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mHandler = new Handler();
        mAppTitle = mFragmentTitle = getTitle();

        // Must be assigned before showFirstFragment runs from onResume, which dereferences it.
        mModel = getModel();

        // Configure the activity based on the Intent that started this activity
        Intent intent = getIntent();
        // Parsing the intent here fills the warp fields before onResume calls showFirstFragment,
        // which reads them.
        if (intent != null) {
            CLog.d(TAG, "onCreate: has intent, data=" + intent.getDataString());
            handleIntent(intent);
        } else {
            CLog.d(TAG, "onCreate: null intent");
        }

        mNotificationHelper = getNotificationHelper(this);

        // build the Google API client with one API and this activity as its listener
        mGpClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Registered before any fragment is shown, so that an emptied stack can finish the
        // activity.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // mBackstackListener must be registered before any fragment is shown, so that an emptied
        // stack can finish the activity.
        fragmentManager.addOnBackStackChangedListener(mBackstackListener);

        // May show the protected-apps prompt; it is skipped once its preference flag has been
        // stored.
        showHuaweiAlert();

        GroupManager.create(mModel, this);

        // The worker is started early but only receives work after the hidden map has loaded,
        // since requestStaticMap defers until then.
        startStaticMapThread();

        GoogleMapOptions gmo = new GoogleMapOptions();
        gmo.mapToolbarEnabled(false).compassEnabled(false);
        // Lite mode renders the map as a static image, which is all the thumbnail snapshot needs.
        gmo.liteMode(true);


        // The view is never added to a layout here; onMapReady measures and lays it out by hand so
        // it has a size to render at.
        mMapView = new MapView(this, gmo);

        // Disk and network checks are relaxed only around MapView.onCreate; the finally block
        // restores the previous policy even if onCreate throws.
        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitAll().build());
        try {
            mMapView.onCreate(savedInstanceState);
        } finally {
            StrictMode.setThreadPolicy(old);
        }

        OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap googleMap) {

                // lay out the hidden map view at full width and thumbnail height
                Display disp = getWindowManager().getDefaultDisplay();
                Point dispSize = new Point();
                disp.getSize(dispSize);
                int width = dispSize.x;
                int height = getResources().getDimensionPixelSize(R.dimen.static_map_thumbnail_height);
                // Both dimensions are EXACTLY specs, so the map renders at full display width and
                // the thumbnail height dimension; for example a 1080 px display gives a 1080 px
                // wide snapshot.
                mMapView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                mMapView.layout(0, 0, width, height);

                GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {
                        // Publishing the map only after its first load means requestStaticMap
                        // never hands the worker a map that has not rendered yet.
                        mHiddenMapForStatic = googleMap;
                    }
                };
                googleMap.setOnMapLoadedCallback(onMapLoadedCallback);
            }
        };
        mMapView.getMapAsync(onMapReadyCallback);
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        mGpsDialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(GP_DIALOG_ERROR, errorCode);
        mGpsDialogFragment.setArguments(args);
        mGpsDialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(GP_DIALOG_ERROR);
            // Asks GoogleApiAvailability for the standard dialog for the stored error code, tied
            // to the same request code as the resolution flow.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, GP_REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Posts the fragment itself on the bus; onDialogDismissed receives it only while the
            // activity is registered, between onStart and onStop.
            BusProvider.getInstance().post(this);
        }
    }

    @Subscribe
    public void onDialogDismissed(ErrorDialogFragment dialog) {
        mGpResolvingError = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        CLog.d(TAG, "PHONE_ONLY onConnected");
        // A successful connection makes any open error dialog stale, so it is closed.
        if (mGpsDialogFragment != null) {
            mGpsDialogFragment.dismiss();
        }
        mGooglePlayServicesState = GooglePlayServicesState.CONNECTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        CLog.d(TAG, "PHONE_ONLY onConnectionSuspended");
        mGooglePlayServicesState = GooglePlayServicesState.SUSPENDED;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        CLog.i(TAG, "PHONE_ONLY onConnectionFailed result=" + connectionResult.toString());
        mGooglePlayServicesState = GooglePlayServicesState.FAILED;
        // While a resolution or error dialog is already in progress, later failures only update
        // the state.
        if (mGpResolvingError) {
            return;
        }
        if (connectionResult.hasResolution()) {
            try {
                mGpResolvingError = true;
                // The flag is set before launching so a failure reported during the launch does
                // not start a second one.
                connectionResult.startResolutionForResult(
                        this, GP_REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the client simply tries to connect
                // again.
                mGpClient.connect();
            }
        } else {
            // Without a resolution only the error dialog can be shown; the flag then stays set
            // until that dialog is dismissed.
            showErrorDialog(connectionResult.getErrorCode());
            mGpResolvingError = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        // showFirstFragment refuses to run while this is false.
        mIsForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;
        this.getWindow().setBackgroundDrawableResource(R.color.screen_background);
        // Runs on every resume, but onModelReady only shows a first fragment when the back stack
        // is empty, so returning to the activity keeps its current screen.
        onModelReady();
    }

    public void onModelReady() {
        FragmentManager mgr = getSupportFragmentManager();
        int backStackCount = mgr.getBackStackEntryCount();
        CLog.v(TAG, "onModelReady backStackCount=" + backStackCount);
        if (backStackCount == 0) {
            showFirstFragment();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        CLog.v(TAG, "onStart");

        // In a fake environment the client is never connected, and onStop mirrors this by not
        // disconnecting it.
        if (!Device.isFakeEnvironment()) {
            mGpClient.connect();
        }

        // The flag keeps the bus from getting a duplicate registration if onStart runs without a
        // matching onStop.
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.v(TAG, "onStop");

        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }

        if (!Device.isFakeEnvironment()) {
            mGpClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "onDestroy");
        if (mStaticMapThread != null) {
            // Interrupting makes the worker's blocking take or await throw InterruptedException,
            // which ends its loop.
            mStaticMapThread.interrupt();
        }
        if (mMapView != null) {
            // The hidden MapView is driven by hand, so it must be given its own onDestroy.
            mMapView.onDestroy();
        }
        mGpClient = null;
        mCurrentFragment = null;
    }

    public abstract NotificationHelper getNotificationHelper(Context context);

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLog.d(TAG, "onNewIntent: intent = " + intent.getDataString());
        CLog.d(TAG, "Intent received from custom URL scheme");
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's home button behaves exactly like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    public void handleIntent(Intent intent) {
        if (intent.getAction() != null) {

            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                CLog.v(TAG, "handleIntent MAIN action");
            }
        }

        // Both extras are only stored here; showFirstFragment acts on them when the activity next
        // resumes.
        if (intent.hasExtra("com.talvario.ixviria.WARP_TO_FRAGMENT_ACTION")) {
            mWarpToFragment = intent.getStringExtra("com.talvario.ixviria.WARP_TO_FRAGMENT_ACTION");
            CLog.v(TAG, "set warpToFragment=" + mWarpToFragment);
        }

        if (intent.hasExtra("com.talvario.ixviria.NOTIFICATION_OPEN_FB_DIALOG")) {
            showFBLoginDialog = intent.getBooleanExtra("com.talvario.ixviria.NOTIFICATION_OPEN_FB_DIALOG", false);
        }

    }

    public void setAppTitle(CharSequence title) {
        mAppTitle = title;
    }

    public void setDisplayHomeAsUpEnabled(boolean enable) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        CLog.v(TAG, "onBackPressed count=" + backStackCount);
        // With one entry left, a root screen finishes the activity; any other single entry is left
        // in place and back does nothing.
        if (backStackCount == 1) {
            String tag = fm.getBackStackEntryAt(0).getName();
            if (tag.equals("TabFragment") ||
                    tag.equals("WelcomeFragment") ||
                    tag.equals(PERMISSION_TAG) ||
                    tag.equals("TrialExpiredFragment") ||
                    tag.equals("LoginRequestPinFragment")
                    ) {
                finish(); // we're showing no fragment, let's get outta here
            }
            return;
        }
        // The default pops one entry; if that empties the stack, the back stack listener finishes
        // the activity.
        super.onBackPressed();
    }

    public void onPageSelected(int currentItem, int tabIndex) {

    }

    public abstract boolean showTargetView(String fragToShow);

    /**
     * Linear search of the tab tags resource; for tags {"A","B","C"} and "B" it returns 1, and a
     * tag not in the array gives -1.
     */
    private int getTabChildIndex(String tag) {
        String[] tags = getResources().getStringArray(R.array.tab_fragment_tags);
        for (int i = 0; i < tags.length; i++) {
            if (tags[i].equals(tag)) {
                return i;
            }
        }
        // not there
        return -1;
    }


    public boolean isForeground() {
        return mIsForeground;
    }

    public void setmIsForeground(boolean isForeground) {
        this.mIsForeground = isForeground;
    }

    /**
     * The flag is passed on as canUndo, so false keeps the new fragment off the back stack.
     */
    public void showFragment(String tag, boolean animate) {
        showFragment(tag, (Bundle) null, animate);
    }

    public void showFragment(String tag) {
        showFragment(tag, (Bundle) null);
    }

    /**
     * Checks run in order: finishing, target-view prefix, an existing back stack entry, a tab page
     * of the tab fragment, and only then a new fragment.
     */
    public void showFragment(String tag, Bundle arguments) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment but isFinishing");
            return;
        }

        if (tag.startsWith("TARGET_VIEW_")) {
            showTargetView(tag);
            CLog.v(TAG, "showed target view for tag " + tag);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            String name = fm.getBackStackEntryAt(i).getName();
            CLog.d(TAG, "entry=" + name);
            if (tag.equals(name)) {
                // Flag 0 pops everything above the named entry and leaves it on top; the supplied
                // arguments are not applied in this case.
                fm.popBackStack(tag, 0);
                CLog.v(TAG, "popping to " + tag);
                return;
            }
        }

        // if already showing, simply switch tab
        int index = getTabChildIndex(tag);
        if (index >= 0) {
            // Relies on a fragment tagged "TabFragment" being in the manager whenever a tab tag is
            // requested.
            TabFragment fTab = (TabFragment) getSupportFragmentManager().findFragmentByTag("TabFragment");
            fTab.selectTab(index);
            if (!fTab.isVisible()) {
                // The tab fragment may be covered by other entries; popping to it brings the
                // selected tab into view.
                fm.popBackStack("TabFragment", 0);
            }
            return;
        }

        // regular stack management, fragment not yet in BackStack, let's create it!
        CLog.v(TAG, "showFragment backStackCount=" + backStackCount + " tag=" + tag);
        // getNewFragment may return null, which showFragment(String, Fragment) logs and ignores.
        Fragment f = getNewFragment(tag);
        if (arguments != null) {
            CLog.v(TAG, "Adding bundle to " + tag);
            f.setArguments(arguments);
        }
        showFragment(tag, f);
    }

    /**
     * Same decision order as showFragment(String, Bundle); only the final step differs, passing
     * canUndo on.
     */
    public void showFragment(String tag, Bundle arguments, boolean canUndo) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment but isFinishing");
            return;
        }

        if (tag.startsWith("TARGET_VIEW_")) {
            showTargetView(tag);
            CLog.v(TAG, "showed target view for tag " + tag);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            String name = fm.getBackStackEntryAt(i).getName();
            CLog.d(TAG, "entry=" + name);
            if (tag.equals(name)) {
                fm.popBackStack(tag, 0);
                CLog.v(TAG, "popping to " + tag);
                return;
            }
        }

        // if already showing, simply switch tab
        int index = getTabChildIndex(tag);
        if (index >= 0) {
            TabFragment fTab = (TabFragment) getSupportFragmentManager().findFragmentByTag("TabFragment");
            fTab.selectTab(index);
            if (!fTab.isVisible()) {
                fm.popBackStack("TabFragment", 0);
            }
            return;
        }

        // regular stack management, fragment not yet in BackStack, let's create it!
        CLog.v(TAG, "showFragment backStackCount=" + backStackCount + " tag=" + tag);
        Fragment f = getNewFragment(tag);
        if (arguments != null) {
            CLog.v(TAG, "Adding bundle to " + tag);
            f.setArguments(arguments);
        }
        showFragment(tag, f, canUndo);
    }

    public abstract Fragment getNewFragment(String tag);

    public void showFragment(String tag, Fragment f) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment f but isFinishing");
            return;
        }
        if (f == null) {
            CLog.e(TAG, "showFragment cannot show null fragment");
            return;
        }

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();

        View container = findViewById(R.id.container);
        if (container == null) {
            CLog.e(TAG, "Container is null.");
        }

        // Root screens start a fresh stack, so everything already on it is popped before the new
        // root is added.
        if (tag.equals("TabFragment") ||
                tag.equals("WelcomeFragment") ||
                tag.equals(PERMISSION_TAG) ||
                tag.equals("LoginRequestPinFragment")
                ) {
            // if any fragment already exists, clear BackStack
            if (mgr.getBackStackEntryCount() > 0) {
                // The clearing flag stops the back stack listener from finishing the activity when
                // this pop empties the stack.
                popBackStack(true);
            }

        }
        ft.replace(R.id.container, f, tag);
        // The tag becomes the back stack entry name that showFragment searches for and
        // onBackPressed compares against.
        ft.addToBackStack(tag);
        ft.commit();
        // Recorded at commit time, although the transaction itself runs later because commit is
        // asynchronous.
        mCurrentFragment = f;
        CLog.v(TAG, "showFragment " + tag);
    }

    public void showFragment(String tag, Fragment f, boolean canUndo) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment f but isFinishing");
            return;
        }
        if (f == null) {
            CLog.e(TAG, "showFragment cannot show null fragment");
            return;
        }

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();

        View container = findViewById(R.id.container);
        if (container == null) {
            CLog.e(TAG, "Container is null.");
        }

        if (tag.equals("TabFragment") ||
                tag.equals("WelcomeFragment") ||
                tag.equals(PERMISSION_TAG) ||
                tag.equals("LoginRequestPinFragment")
                ) {
            // if any fragment already exists, clear BackStack
            if (mgr.getBackStackEntryCount() > 0) {
                popBackStack(true);
            }

        }
        ft.replace(R.id.container, f, tag);
        // Without the back stack entry, back cannot return to the replaced fragment, and
        // showFragment's tag search will not find this one.
        if (canUndo) {
            ft.addToBackStack(tag);
        }
        ft.commit();
        mCurrentFragment = f;
        CLog.v(TAG, "showFragment " + tag);
    }

    public void popBackStack(boolean clear) {
        FragmentManager mgr = getSupportFragmentManager();
        if (clear) {
            // Must be set before the pop, because the listener reads it when the count reaches
            // zero.
            mBackstackListener.setClearing(true);
            mgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            mgr.popBackStack();
        }
    }

    public void showFirstFragment() {
        CLog.v(TAG, "showFirstFragment");

        // Fragment transactions after the activity stops are avoided by returning early when not
        // in the foreground.
        if (!mIsForeground) {
            CLog.w(TAG, "showFirstFragment but not foreground");
            return;
        }
        if (isFinishing()) {
            CLog.w(TAG, "showFirstFragment but isFinishing");
            return;
        }

        // Fragment --> show something
        if (!mModel.isAuthenticated()) {
            CLog.w(TAG, "onResume userID is null");
            showFragment("WelcomeFragment");
        } else {
            if (mWarpToFragment != null) {
                CLog.v(TAG, "warping to fragment " + mWarpToFragment);
                // With the flag set, the warp target receives a bundle with FBCONNECT true; the
                // flag itself is not reset here.
                if (showFBLoginDialog) {
                    Bundle fbArgs = new Bundle();
                    fbArgs.putBoolean("FBCONNECT", true);
                    showFragment(mWarpToFragment, fbArgs);
                } else {
                    int index = getTabChildIndex(mWarpToFragment);
                    // A tab page opens through the tab fragment with TAB_INDEX_TO_SHOW, for
                    // example index 2 for the third tag in the array.
                    if (index >= 0) {
                        Bundle args = new Bundle();
                        args.putInt("TAB_INDEX_TO_SHOW", index);
                        showFragment("TabFragment", args);
                    } else {
                        // show the tab first, then the other fragment on top of it
                        showFragment("TabFragment");
                        if (mWrapToFragmentBundle == null) {
                            showFragment(mWarpToFragment);
                        } else {
                            showFragment(mWarpToFragment, mWrapToFragmentBundle);
                            mWrapToFragmentBundle = null;
                        }
                    }

                }
                // consume this
                mWarpToFragment = null;
            } else {
                showFragment("TabFragment");
            }
        }
    }

    public void showDialog(CharSequence title, int messageResId, boolean cancelOnTouchOutside) {
        // The message text comes from the application's localized context rather than this
        // activity's resources.
        showDialog(title, DwApplication.getApplication().getLocalizedContext().getText(messageResId), cancelOnTouchOutside, false);
    }

    public void showDialog(int titleId, int messageResId, boolean cancelOnTouchOutside) {
        // A titleId of 0 or below means no title, so a null title is passed on.
        showDialog(titleId > 0 ? getText(titleId) : null, messageResId, cancelOnTouchOutside, false);
    }

    public void showDialog(CharSequence title, int messageResId, boolean cancelOnTouchOutside, boolean showCancelButton) {
        showDialog(title, getText(messageResId), cancelOnTouchOutside, showCancelButton);
    }

    public void showDialog(int titleId, int messageResId, boolean cancelOnTouchOutside, boolean showCancelButton) {
        showDialog(titleId > 0 ? getText(titleId) : null, getText(messageResId), cancelOnTouchOutside, showCancelButton);
    }

    /**
     * Show an alert dialog
     *
     * @param title             Dialog title (can be null)
     * @param message           String supports multiple line breaks.
     * @param showCancelButton  handed to the listener of the OK button.
     * @param cancelOnTouch     if true, cancel dialog when touched outside of window.
     *                          if false (or not specified) you cannot dismiss the dialog this way.
     */
    public void showDialog(CharSequence title, CharSequence message, boolean cancelOnTouch, boolean showCancelButton) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(R.string.OK, new BackPressDialogListener(this, showCancelButton))
                .create();

        // Only the outside-touch behaviour is set here; back-button cancelling keeps the builder's
        // default.
        dialog.setCanceledOnTouchOutside(cancelOnTouch);
        dialog.show();
    }

    public void share(String title, String message, String imageToShare) {
        // Captures the whole activity window as a bitmap and passes it to the four-argument share.
        share(title, message, imageToShare, takeActivityScreenshot());
    }

    public void shareWithNoScreenshot(String title, String message) {
        // Shares plain text through the system chooser, with no image attached.
        Intent intent = new Intent();
        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, title));
    }

    public void share(String title, String message, String imageToShare, View screenViewToShare) {
        // A null view falls back to a screenshot of the whole activity.
        share(title, message, imageToShare, screenViewToShare == null ? takeActivityScreenshot() : takeViewScreenshot(screenViewToShare));
    }

    public void toast(String tag, String msg, int duration) {
        CLog.i(tag, "toast: " + msg);
        Toast.makeText(this, msg, duration).show();
    }

    public Bitmap takeActivityScreenshot() {
        View rootView;
        // A missing content view surfaces as a NullPointerException, which is turned into a null
        // bitmap.
        try {
            rootView = findViewById(android.R.id.content).getRootView();
        } catch (NullPointerException npe) {
            CLog.e(TAG, "Failed to capture screenshot: " + npe.toString());
            return null;
        }
        return takeViewScreenshot(rootView);
    }

    public boolean hasAsset(String name) {
        try {
            String path = "";
            // Splits at the last slash, so "fonts/Main.ttf" lists folder "fonts" and looks for
            // "Main.ttf"; a name with no slash is looked up at the top level of the assets.
            if (name.contains("/")) {
                int lastSlash = name.lastIndexOf("/");
                path = name.substring(0, lastSlash);
                name = name.substring(lastSlash + 1);
            }
            List<String> items = Arrays.asList(getResources().getAssets().list(path));
            return items.contains(name);
        } catch (IOException e) {
            CLog.e(TAG, "Could not open assets folder");
            return false;
        }
    }

    public void setAppFont(String path) {
        // ViewPump.init sets a global configuration, so the font applies to views inflated after
        // this call, not to ones already on screen.
        if (hasAsset(path)) {
            List<Interceptor> interceptors = new ArrayList<>();
            interceptors.add(new CalligraphyInterceptor(
                    new CalligraphyConfig.Builder()
                            .setDefaultFontPath(path).build()));
            ViewPump.Builder viewPumpBuilder = ViewPump.builder();
            for (Interceptor interceptor : interceptors) {
                viewPumpBuilder.addInterceptor(interceptor);
            }
            ViewPump.init(viewPumpBuilder.build());
        } else {
            CLog.w(TAG, "'" + path + "' not found in assets folder, using default font");
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    public CharSequence getAppTitle() {
        return mAppTitle;
    }

    public CharSequence getFragmentTitle() {
        return mFragmentTitle;
    }

    public NotificationHelper getNotificationHelper() {
        return mNotificationHelper;
    }

    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void showHuaweiAlert() {
        // Runs only until the skip flag is stored; the flag is stored either by the checkbox or
        // when the target activity is absent.
        if (!AppPrefs.get().getBoolean("SKIP_PROTECTED_APP_MESSAGE", false)) {
            final SharedPreferences.Editor editor = AppPrefs.get().edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");

            // The prompt is shown only when the device can resolve that system-manager activity.
            boolean intentExistsOnPhone = isCallable(intent);
            if (intentExistsOnPhone) {
                View view = View.inflate(this, R.layout.checkbox, null);
                final CheckBox checkbox = view.findViewById(R.id.checkbox);
                checkbox.setText(R.string.huawei_prompt_checkbox_text);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Every change of the checkbox is written at once, so unticking it clears
                        // the skip flag again.
                        editor.putBoolean("SKIP_PROTECTED_APP_MESSAGE", isChecked);
                        editor.apply();
                    }
                });

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.huawei_protected_apps)
                        .setMessage(String.format(getString(R.string.huawei_protected_required), getString(R.string.app_name)))
                        .setView(view)
                        .setPositiveButton(getString(R.string.protected_apps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               huaweiProtectedApps();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                // do not show the dialog if the intent does not exist on device
                editor.putBoolean("SKIP_PROTECTED_APP_MESSAGE", true);
                editor.apply();
            }
        }
    }
    private void huaweiProtectedApps() {
        try {
            // Launches the activity through an am start shell command for the current user's
            // serial number.
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
        }
    }
    private String getUserSerial() {
        // Process.myUserHandle and UserManager.getSerialNumberForUser are reached by reflection;
        // any of the listed failures, or a null serial, falls back to an empty string.
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class,(Object[])null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException exception) {
        }
        return "";
    }

    public BitmapDescriptor getIcon(int resId) {
        // A boolean resource selects between rasterising the drawable and loading the resource
        // directly as a marker icon.
        boolean customIcon = getResources().getBoolean(R.bool.useCustomIconFromBitmap);
        if (customIcon) {
            Drawable vectorDrawable = ContextCompat.getDrawable(this, resId);
            // Before API 21 the drawable is wrapped and mutated so drawing it does not alter the
            // shared drawable state.
            if (Build.VERSION.SDK_INT < 21)
                vectorDrawable = DrawableCompat.wrap(vectorDrawable).mutate();
            // The bitmap takes the drawable's intrinsic size, for example 24 by 24 px for a 24 by
            // 24 px drawable.
            Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } else {
            return BitmapDescriptorFactory.fromResource(resId);
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from.
        if(getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public Bitmap getCachedImage(String id) {
        return mCache.get(id);
    }

    public void clearImageCache() {
        mCache.evictAll();
    }

    private Thread startStaticMapThread() {
        // Starting again interrupts the previous worker, so at most one worker drains the queue.
        if (mStaticMapThread != null) {
            mStaticMapThread.interrupt();
        }

        mStaticMapThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final MapRequest request = mStaticMapQueue.take();

                        // A plain flag the observer can set through dispose; every onNext and
                        // onError in this activity checks it first.
                        final Disposable onCancelNotifier = new Disposable() {
                            private boolean _disposed = false;

                            @Override
                            public void dispose() {
                                _disposed = true;
                            }

                            @Override
                            public boolean isDisposed() {
                                return _disposed;
                            }
                        };

                        final Observer<Bitmap> resultHandler = request.getResultObserver();

                        // The observer gets its cancel handle on the worker thread, before any
                        // work is done for the request.
                        resultHandler.onSubscribe(onCancelNotifier);

                        final String tag = request.getTag();
                        // Start and end are converted from the model's lat and lon fields to Maps
                        // LatLng values for the setup runnable.
                        final LatLng start = new LatLng(request.getStart().lat, request.getStart().lon);
                        final LatLng end = new LatLng(request.getEnd().lat, request.getEnd().lon);
                        final String driveId = request.getDriveId();
                        CLog.d(tag, "Seeking static map for drive id: " + driveId);

                        try {
                            // bounds
                            List<com.talvario.sdk.types.LatLng> points = request.getWaypoints();
                            LatLngBounds bounds;
                            {
                                // include all points in the bounds
                                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                                final PolylineOptions line_opts = new PolylineOptions();

                                line_opts.color(getResources().getColor(R.color.app_black));
                                line_opts.width(2f);

                                // Each point extends both the bounds and the polyline, so the
                                // framed area always contains the whole drawn route.
                                for (com.talvario.sdk.types.LatLng p : points) {
                                    LatLng p4maps = new LatLng(p.lat, p.lng);
                                    boundsBuilder.include(p4maps);
                                    line_opts.add(p4maps);
                                }
                                // With an empty waypoint list, build() throws IllegalStateException.
                                bounds = boundsBuilder.build();


                                final CountDownLatch snapDone = new CountDownLatch(1);


                                // run in ui thread
                                Runnable myRunnable = new DriveMapSetupRunnable(TabActivity.this, tag, driveId, start, end, line_opts, bounds, onCancelNotifier, resultHandler, snapDone);
                                Handler myHandler = getHandler();
                                myHandler.post(myRunnable);


                                // we must not continue unless the snapshot is successfully taken or has failed
                                snapDone.await(STATIC_MAP_PROCESS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                            }
                        } catch (InterruptedException e) {
                            // Rethrown so the outer catch can break the loop and end the thread.
                            throw e;
                        } catch (Throwable e) {
                            CLog.w(tag, "Error retrieving static map for drive id: " + driveId + ": \n" + e.toString());
                            // The observer updates the row's views, so it hears of the error on
                            // the UI thread, as of a result.
                            getHandler().post(() -> {
                                if (!onCancelNotifier.isDisposed()) {
                                    resultHandler.onError(e);
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                CLog.i(TAG, "Exiting static map thread");
            }
        };

        // As a daemon the worker never keeps the process alive on its own.
        mStaticMapThread.setDaemon(true);
        mStaticMapThread.start();

        return mStaticMapThread;
    }

    /**
     * Adapts a Drive into a MapRequest whose getters read the drive when the worker calls them.
     */
    public synchronized void requestStaticMap(final Observer<Bitmap> resultHandler, final String tag, final Drive drive) {
        requestStaticMap(new MapRequest() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public DateTimePosition getStart() {
                return drive.start;
            }

            @Override
            public DateTimePosition getEnd() {
                return drive.end;
            }

            @Override
            public List<com.talvario.sdk.types.LatLng> getWaypoints() {
                return drive.getWaypoints();
            }

            @Override
            public String getDriveId() {
                return drive.id;
            }

            @Override
            public Observer<Bitmap> getResultObserver() {
                return resultHandler;
            }

        });
    }


    /**
     * Waypoints are loaded lazily on the worker: the scored trip first, then the pending one, and
     * an exception when neither exists.
     */
    public synchronized void requestStaticMap(final Observer<Bitmap> resultHandler, final String tag, final ProcessedTripSummary tripSummary) {
        requestStaticMap(new MapRequest() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public DateTimePosition getStart() {
                return tripSummary.start;
            }

            @Override
            public DateTimePosition getEnd() {
                return tripSummary.end;
            }

            @Override
            public List<com.talvario.sdk.types.LatLng> getWaypoints() {
                MapDataReader mdr = new MapDataReader(TabActivity.this);
                MapScoredTrip trip = mdr.getScoredDrive(tripSummary.driveId);
                if (trip != null) {
                    return trip.points;
                }
                MapUnscoredTrip pending = mdr.getPendingDrive(tripSummary.driveId);
                if (pending == null) {
                    // the worker's catch tells the observer, on the UI thread
                    throw new IllegalStateException("no points for drive " + tripSummary.driveId);
                }
                return pending.points;
            }

            @Override
            public String getDriveId() {
                return tripSummary.driveId;
            }

            @Override
            public Observer<Bitmap> getResultObserver() {
                return resultHandler;
            }

        });
    }

    public synchronized void requestStaticMap(MapRequest request) {
        Bitmap bitmap = getCachedImage(request.getDriveId());
        // A cache hit is delivered synchronously on the calling thread, without onSubscribe; with
        // a null observer the request falls through to the queue.
        if (bitmap != null && request.getResultObserver() != null) {
            request.getResultObserver().onNext(bitmap);
            request.getResultObserver().onComplete();
        } else {
            // Work is queued only once both the hidden map has loaded and the worker exists.
            if (mHiddenMapForStatic != null && mStaticMapThread != null) {
                try {
                    mStaticMapQueue.put(request);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // retry in 2s, maybe mHiddenMapForStatic is present by then
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestStaticMap(request);
                    }
                }, MAPVIEW_NOT_READY_RETRY_INTERVAL_MS);
            }
        }
    }

    /**
     * One thumbnail job: the worker reads all its getters, the drive id keys the cache, and the
     * observer receives onSubscribe, then onNext and onComplete, or onError.
     */
    public interface MapRequest {

        public String getTag();

        public DateTimePosition getStart();

        public DateTimePosition getEnd();

        public List<com.talvario.sdk.types.LatLng> getWaypoints();

        public String getDriveId();

        public Observer<Bitmap> getResultObserver();

        public String toString();
    }

    /**
     * Finishes the activity whenever the back stack becomes empty, except for the one emptying
     * caused by popBackStack(true).
     */
    public class CmtOnBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
        public boolean isClearing = false;

        @Override
        public void onBackStackChanged() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 0) {
                // The flag is reset on the first empty stack it sees, so it covers a single clear
                // only.
                if (isClearing){
                    isClearing = false;
                } else {
                    finish();
                }
            }
        }

        public void setClearing(boolean isClearing) {
            this.isClearing = isClearing;
        }
    }

    /**
     * Set by the connection callbacks: CONNECTED in onConnected, SUSPENDED in
     * onConnectionSuspended, FAILED in onConnectionFailed; CONNECTING is only the initial value.
     */
    public enum GooglePlayServicesState {
        CONNECTING,
        CONNECTED,
        SUSPENDED,
        FAILED
    }
}
