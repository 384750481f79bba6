/*
 * Shows the user's tracked vehicles on a Google map and in a list beneath it, and refreshes their
 * locations on a timer. onResume registers a bus subscriber and asks the vehicle tags manager to
 * load linked vehicles; onVehiclesChanged indexes them by tag MAC address and posts
 * mFetchRunnable, which requests locations while the activity is started.
 * onVehicleLocationsChanged turns each location into a DisplayedVehicleLocation through resolve,
 * rebuilds the markers through updateMap, refills the list adapter and schedules the next request
 * 15 seconds later. The map, list and camera code share mNow, mVehicles, mMarkers, mMBoxBounds,
 * shouldShowAll and mLastSelectedVehicleTag, and map work is skipped while mMapInterface is null.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.VehicleImageAdapter;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocation;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.Vehicles;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import app.listeners.MapClearCallback;
import app.listeners.TrackMyVehiclesBackDialogListener;
import app.listeners.TrackMyVehiclesMapReadyListener;
import app.listeners.TrackMyVehiclesTouchListener;
import app.listeners.VehicleItemClickListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackMyVehiclesActivity extends AppModelActivity {

    public static final String TAG = "TrackMyVehiclesActivity";

    public Model mModel;

    public Toolbar mToolbar;

    /**
     * Otto subscriber; registered in onResume and unregistered in onStop, so bus events only reach
     * it while the activity is between those calls.
     */
    public Subscriber mSubscriber = new Subscriber();

    /**
     * Guards against registering or unregistering the subscriber twice, since onResume and onStop
     * do not run in strict pairs.
     */
    public boolean mIsBusRegistered = false;

    // map UI
    public GoogleMap mMapInterface;
    public SupportMapFragment mMapView;
    public ListView mListView;
    public ProgressBar mLoadingView;
    public RelativeLayout mCenterMapButton;
    /**
     * Tag MAC address of the vehicle the map last centred on; updateMap re-centres on its marker
     * when it leaves the visible region, and zoomToAllVehicles resets it to null.
     */
    public String mLastSelectedVehicleTag;

    // VehicleTag stuff
    public VehicleLocationAdapter mAdapter;
    public Map<String, Vehicle> mVehicles;
    /**
     * Wall-clock time of the latest location event, used as the common reference by resolve and by
     * the adapter so all rows age against the same instant.
     */
    public long mNow; // in milliseconds
    public Map<Integer, Bitmap> mIconCache = new HashMap<>();

    // handler for refreshing
    public final long REFRESH_PERIOD = 15000; // ms
    public Handler mHandler;

    public String mAnalyticsTitle;

    public Map<String, Marker> mMarkers;
    public boolean shouldShowAll = false; // whether zoom to view all markers
    public VehicleImageAdapter mImageAdapter;  // for creating scaled bitmaps of vehicle icons
    /**
     * Static, so the value is shared by every instance of this activity; onStart sets it and
     * onStop clears it, and mFetchRunnable checks it before requesting locations.
     */
    public static boolean isActive;  // whether the activity is active
    /**
     * Null when fewer than two vehicles have coordinates; zoomToAllVehicles then falls back to
     * centring on the single marker.
     */
    public LatLngBounds mMBoxBounds = null; // lat/lng bounding box for all markers
    public int mVisualPadding = 0; // camera padding for bounds-to-zoom calculation when displaying all vehicles

    public Resources mResources;

    /**
     * Load the specified vehicle icon and overlay it on a map marker background.
     */
    public Bitmap getIcon(int iconId, boolean isConnected) {

        // prepare a positioned vehicle icon on top of a background.
        int connectedIntId = isConnected?R.drawable.track_my_vehicle_connected:R.drawable.track_my_vehicle_not_connected;
        // The marker bitmap is as wide as the background but twice as tall, so with the 0.5/0.5
        // anchor set in updateMap the background's bottom edge sits exactly on the vehicle's
        // position and the lower half stays transparent.
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), connectedIntId);
        Bitmap newBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), 2*backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(backgroundBitmap, 0f, 0f, null);

        Bitmap icon = mImageAdapter.getVehicleBitmap(iconId);
        // Scales the vehicle image to three quarters of the background width; for a 100 px
        // background and a 200 px icon, scale = 100 / 200 * 0.75 = 0.375, so the icon is drawn 75
        // px wide.
        float scale = (float) backgroundBitmap.getWidth() / icon.getWidth() * 0.75f;
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        // Translation is applied after scaling, so the offset is in output pixels: for a 100 x 80
        // background the icon's top-left lands at (13, 20).
        matrix.postTranslate(0.13f*backgroundBitmap.getWidth(), 0.25f*backgroundBitmap.getHeight());
        canvas.drawBitmap(icon, matrix, null);


        return newBitmap;
    }

    /**
     * Returns the value of the first entry in the map's iteration order, or null when there are no
     * markers; callers use it only when exactly one marker exists.
     */
    public Marker getLoneMarker() {
        for (Map.Entry<String, Marker> entry : mMarkers.entrySet()) {
            return entry.getValue();
        }
        return null;
    }

/**
 * Display-ready record for one vehicle: ll stays null when the location event had no position,
 * which hides the marker and disables the list row's zoom button.
 */
public class DisplayedVehicleLocation {
        public Vehicle vehicle;
        public LatLng ll;
        public long lastUpdate;
        public boolean connected;
        public Bitmap icon;
        public String title, snippet;
        public String tagMacAddress;
    }

/**
 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
 */
public static class VehicleLocationHolder {

    public TextView lastUpdate;
    public ProgressBar zoomButtonProgress;
    public TextView zoomButtonText;
    public TextView registrationNumber;
    public TextView makeModel;
    public ImageView vehicleImage;

    public ViewGroup zoomButtonLayout;
}

/**
 * List adapter for the vehicle rows; notify-on-change is off, so clear and addAll do not refresh
 * the list and the caller must call notifyDataSetChanged once the items are in.
 */
public class VehicleLocationAdapter extends ArrayAdapter<DisplayedVehicleLocation> {

    public LayoutInflater mInflater;
    
    public VehicleLocationAdapter(TrackMyVehiclesActivity context) {
        super(context, R.layout.track_my_vehicles_item);
        setNotifyOnChange(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DisplayedVehicleLocation vl = getItem(position);
        VehicleLocationHolder holder = null;
        // A recycled view without a holder tag is treated like a new one and inflated again.
        if (convertView == null || convertView.getTag() == null) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.track_my_vehicles_item, parent, false);

            holder = new VehicleLocationHolder();

            holder.vehicleImage = (ImageView) convertView.findViewById(R.id.vehicleImageView);
            holder.registrationNumber = (TextView) convertView.findViewById(R.id.registrationNumberTextView);
            holder.makeModel = (TextView) convertView.findViewById(R.id.makeModelTextView);
            holder.lastUpdate = (TextView) convertView.findViewById(R.id.lastUpdateTextView);

            holder.zoomButtonLayout = (ViewGroup) convertView.findViewById(R.id.zoomButtonLayout);
            holder.zoomButtonProgress = (ProgressBar) convertView.findViewById(R.id.trackMyVehicleProgress);
            holder.zoomButtonText = (TextView) convertView.findViewById(R.id.zoomButtonText);
            convertView.setTag(holder);
        } else {
            holder = (VehicleLocationHolder) convertView.getTag();
        }

        holder.registrationNumber.setText(vl.vehicle.registration);

        final boolean isFleetUser = mModel.getConfiguration().isFleetUser();
        // When the hideVehicleModel resource flag is set, non-fleet users see only the make; fleet
        // users always see make and model.
        if (getResources().getBoolean(R.bool.hideVehicleModel) && !isFleetUser) {
            holder.makeModel.setText(vl.vehicle.make);
        } else {
            holder.makeModel.setText(vl.vehicle.make + " " + vl.vehicle.model);
        }

        holder.vehicleImage.setImageBitmap(mImageAdapter.getVehicleBitmap(vl.vehicle.iconId));

        // zoom button
        int preferredColor = 0;
        int buttonTextId= vl.connected?R.string.trackMyVehiclesConnected:R.string.trackMyVehiclesNotConnected;
        boolean showSpinner = false;

        // Only a row with coordinates gets a click listener for zooming; recycled rows without
        // coordinates have their old listener cleared so a stale location cannot be tapped.
        if (vl.ll != null) {
            preferredColor = vl.connected?R.color.trip_score_high_text_color:R.color.dark_gray_1;
            holder.zoomButtonLayout.setOnClickListener(new VehicleItemClickListener(this,vl));

            long elapsed = mNow - vl.lastUpdate;
            // A connected vehicle whose last fix is more than 300000 ms old is shown as still
            // locating, in orange with a spinner; a fix 6 minutes old gives 360000 ms and takes
            // this branch, while a disconnected vehicle keeps the not-connected label regardless
            // of age.
            if (elapsed > 5 * 60 * 1000 && vl.connected) { // > 5 minutes
                buttonTextId = R.string.trackMyVehiclesLocating;
                preferredColor = R.color.light_orange;
                showSpinner = true;
            }
        } else {
            preferredColor = R.color.dark_gray_1;
            holder.zoomButtonLayout.setOnClickListener(null);
        }

        holder.zoomButtonText.setText(buttonTextId);
        holder.zoomButtonText.setTextColor(ContextCompat.getColor(getContext(), preferredColor));
        holder.zoomButtonProgress.setVisibility(showSpinner?View.VISIBLE:View.GONE);

        // last update time
        if (!vl.snippet.isEmpty()) {
            holder.lastUpdate.setText(vl.snippet);
        } else {
            holder.lastUpdate.setText(R.string.trackMyVehiclesLastUpdateTimeNoData);
        }
 
        return convertView;
    }
}

    @Override
    public void onBackPressed() {
    	// Records the back tap before finishing; the toolbar's home button also comes through
    	// here.
    	DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary, R.string.analytics_action_tap, "Back-Trips-Menu", 0);

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_track_my_vehicles);
        mModel = getModel();

        mAnalyticsTitle = getString(R.string.analytics_find_my_vehicles);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.menu_track_my_vehicles);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The close icon is tinted pink or black depending on resource flags, with pink checked
        // first; otherwise the untinted white icon is used.
        if (getResources().getBoolean(R.bool.usePinkIconsOnToolbar)) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp);
            getSupportActionBar().setHomeAsUpIndicator(CommonUtils.getTintedDrawable(this, drawable, ContextCompat.getColor(this, R.color.pink_color)));
        } else if (getResources().getBoolean(R.bool.useBlackIconsOnToolbar)) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp);
            getSupportActionBar().setHomeAsUpIndicator(CommonUtils.getTintedDrawable(this, drawable, ContextCompat.getColor(this, R.color.app_black)));
        } else {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }

        // mMapView must be assigned before onMapActivityCreated, which calls getMapAsync on it
        // twice.
        mMapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.trackVehiclesMapView);

        onMapActivityCreated();

        getResources().getBoolean(R.bool.enable_instabug);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "Destroyed TrackMyVehiclesActivity super: AppModelActivity");
        CLog.v(TAG, "trackVehicles mapview is currently: " + mMapView);
        CLog.v(TAG, "Destroyed track my vehicles map view");
        CLog.v(TAG, "trackVehicles mapview is now currently: " + mMapView);
        if (mMapInterface!=null) {
            // Drops the marker click listener from the map when the activity is destroyed.
            mMapInterface.setOnMarkerClickListener(null);
        }
        CLog.v(TAG, "finished destroying TrackMyVehiclesActivity");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    public void onMapActivityCreated() {
        removeAllAnnotations();
        mResources = getResources();
        // Created here so it exists before any bus event can reach updateMap or getLoneMarker.
        mMarkers = new HashMap<String, Marker>();

        mImageAdapter = new VehicleImageAdapter(this, 0.75);

        mListView = (ListView) findViewById(R.id.trackMyVehiclesListView);
        mLoadingView = (ProgressBar) findViewById(R.id.trackMyVehiclesLoading);

        mCenterMapButton = (RelativeLayout) findViewById(R.id.centerMapButton);
        mCenterMapButton.setOnTouchListener(new TrackMyVehiclesTouchListener(this));

        // Created on the main thread, so the fetch runnable and its rescheduling run there as
        // well.
        mHandler = new Handler();

        // The ready listener receives the map asynchronously; until mMapInterface is set,
        // updateMap returns early and the zoom methods do nothing.
        mMapView.getMapAsync(new TrackMyVehiclesMapReadyListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
    	default:
    		return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Cancels a pending fetch; a new one is only posted by the next vehicles, network or
        // location event.
        mHandler.removeCallbacks(mFetchRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(mSubscriber);
            mIsBusRegistered = true;
            CLog.d(TAG, "TrackMyVehiclesActivity bus registered");
        }

        // Starts the chain: the loaded vehicles arrive as a Vehicles event, which triggers the
        // first location request.
        mModel.getVehicleTagsManager().loadLinkedVehicles();

        // Makes the next map update fit all vehicles rather than only keep the selected one in
        // view.
        shouldShowAll = true;

        // A fresh adapter on every resume, so rows from before the pause are not shown.
        mAdapter = new VehicleLocationAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop(); //unmount map first

        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsBusRegistered = false;
            CLog.d(TAG, "TrackMyVehiclesActivity bus de-registered");
        }
        // A fetch that runs after this point only logs and requests nothing.
        isActive = false;
    }

    public void removeAllAnnotations() {
        mMapView.getMapAsync(MapClearCallback.INSTANCE);
    }

    public DisplayedVehicleLocation resolve(VehicleLocation vl) {
        DisplayedVehicleLocation dvl = new DisplayedVehicleLocation();
        // Vehicles are looked up by tag MAC address; a location for an unknown tag yields null and
        // the caller skips it.
        dvl.vehicle = mVehicles.get(vl.tagMacAddress);
        if (dvl.vehicle == null) {
            return null;
        }
        dvl.connected = vl.connected;
        dvl.tagMacAddress = vl.tagMacAddress;
        dvl.snippet = "";
        if (vl.location != null) {
            dvl.ll = new LatLng(vl.location.lat, vl.location.lon);
            dvl.lastUpdate = vl.location.epoch;
            // Treats the location epoch as milliseconds, like mNow, and converts the difference to
            // seconds.
            long elapsed= (mNow - dvl.lastUpdate)/1000;

            dvl.snippet = roundedTimeAgo(elapsed);
        }
        dvl.title = "";
        if (dvl.vehicle.registration != null) {
            // this line will be shown in the info window and in the button at the bottom
            dvl.title = dvl.vehicle.registration;
        }
        // A new marker bitmap is built from resources for every location on every refresh.
        dvl.icon = getIcon(dvl.vehicle.iconId,vl.connected);

        return dvl;
    }

    public String roundedTimeAgo(long elapsedSeconds) {
        String lastUpdateString;
        // Clamps negative ages, which occur when the fix is timestamped after mNow, to 0 seconds.
        if (elapsedSeconds < 0) { elapsedSeconds = 0; }

        // Each unit is used until the value reaches 2 of the next unit: 119 s gives 119 seconds,
        // 120 s gives 2 minutes, 7199 s gives 119 minutes, 7200 s gives 2 hours, 172799 s gives 47
        // hours and 172800 s gives 2 days; division truncates.
        if (elapsedSeconds < 2*60) {
            lastUpdateString = elapsedSeconds + " " + mResources.getString(R.string.elapsedSecondsAgo);
        } else if (elapsedSeconds < 2*60*60) {
            long elapsedMinutes = elapsedSeconds / 60;
            lastUpdateString = elapsedMinutes + " " + mResources.getString(R.string.elapsedMinutesAgo);
        } else if (elapsedSeconds < 2*60*60*24) {
            long elapsedHours = elapsedSeconds / (60*60);
            lastUpdateString = elapsedHours + " " + mResources.getString(R.string.elapsedHoursAgo);
        } else {
            long elapsedDays = elapsedSeconds / (60*60*24);
            lastUpdateString = elapsedDays + " " + mResources.getString(R.string.elapsedDaysAgo);
        }
        return lastUpdateString;
    }

    public void showDialog(CharSequence title, int messageId, boolean includeOKCallback, boolean finishOnDismiss) {
        showDialog(title, getText(messageId), includeOKCallback, finishOnDismiss);
    }

    public void showDialog(int titleId, int messageId, boolean includeOKCallback, boolean finishOnDismiss) {
        // A title id of 0 or less means no title.
        showDialog(titleId>0?getText(titleId):null, messageId, includeOKCallback, finishOnDismiss);
    }

    public void showDialog(CharSequence title, CharSequence message, boolean includeOKCallback, boolean finishOnDismiss) {
        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);
        if(title != null){
            alertBuilder.setTitle(title);
        }
        // The OK button's listener finishes the activity when finishOnDismiss is true.
        alertBuilder.setMessage(message).setPositiveButton(R.string.OK, new TrackMyVehiclesBackDialogListener(this, finishOnDismiss));
        AlertDialog alert = alertBuilder.create();
        // The includeOKCallback flag decides whether touching outside the dialog cancels it.
        alert.setCanceledOnTouchOutside(includeOKCallback);
        alert.show();
    }

    /*
     * Rebuild the set of markers based on the supplied list of locations
     */
    public void updateMap(List<DisplayedVehicleLocation> locations) {

        if (mMapInterface == null) {
            CLog.w(TAG, "Can't do any map operations until map is ready");
            return;
        }

        CLog.i(TAG, "Updating map with vehicles");

        ArrayList<LatLng> list = new ArrayList<>();

        double south = Double.POSITIVE_INFINITY;
        double north = Double.NEGATIVE_INFINITY;
        // we find a window [westmost,eastmost] that contains all the locations.
        // since it can wrap around +/-180 longitude covering everything would require
        // 360 degrees.
        double westmost = Double.NaN;
        double eastmost = Double.NaN;

        // Every marker is removed and recreated on each update, keyed by tag MAC address, so a
        // vehicle that no longer reports a position disappears from the map.
        for (Marker marker : mMarkers.values()) {
            marker.remove();
        }
        mMarkers.clear();

        for (DisplayedVehicleLocation vl : locations) {

            if (vl.ll == null) {
                // not associated
                continue;
            }

            list.add(vl.ll);

            MarkerOptions options = new MarkerOptions();
            options.position(vl.ll);
            options.title(vl.title);
            options.snippet(vl.snippet);

            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromBitmap(vl.icon));

            mMarkers.put(vl.tagMacAddress,
                mMapInterface.addMarker(options) );

            double lat = vl.ll.latitude;
            south = Math.min(south, lat);
            north = Math.max(north, lat);

            double lon = vl.ll.longitude;
            // The first point with coordinates opens the window as a zero-width interval at its
            // longitude.
            if (Double.isNaN(westmost)) {
                westmost = lon;
                eastmost = lon;

                continue;
            }

            // already have the points collapsed to an interval, so we only need to ask whether
            // this point is within it.

            // we need to treat wrap around at 180 carefully here. lon is inside if
            // westmost<=lon<=eastmost, where both ends and lon are between -180 and 180.
            // if westmost>eastmost the window is split across 180, and lon is inside
            // when it lies on either side of the split.

            boolean split = westmost > eastmost;
            boolean inside = split ? (westmost <= lon || lon <= eastmost) : (westmost <= lon && lon <= eastmost);
            if (inside) {
                // fine
                continue;
            }

            // distance eastwards from eastmost
            double dEast = (lon - eastmost + 360.)%360;
            // distance eastwards from lon
            double dWest = (westmost - lon + 360.)%360;

            // bring nearest one in
            if (dWest<dEast) {
                westmost = lon;
            }  else {
                eastmost = lon;
            }
        }

        // True as soon as two locations have coordinates. Locations with a null ll add no marker and
        // no point.
        boolean hasAllPoints = list.size()>1;
        // ensure all lons were set
        if (hasAllPoints) {
            // When westmost > eastmost, these bounds cross the 180 meridian, which LatLngBounds
            // supports. South and north stay infinite when no point was added, so bounds are built
            // only when at least two points exist.
            mMBoxBounds = new LatLngBounds(new LatLng(south, westmost), new LatLng(north, eastmost));
        } else {
            mMBoxBounds = null;
        }

        // do we over-ride simple recentering because we just pulled up the map?
        if (shouldShowAll) {
            if (hasAllPoints) {
                zoomToAllVehicles();
                shouldShowAll = false;
            } else if (list.size() == 1) {
                // zoom to the lone vehicle
                zoomToVehicleMarker(getLoneMarker());
                // With no points at all shouldShowAll stays true, so the next update with
                // positions still zooms to fit.
                shouldShowAll = false;
            }
        } else {

            if (mLastSelectedVehicleTag!=null) {
                Marker m = mMarkers.get(mLastSelectedVehicleTag);
                // The visible region is read before any camera change, so the check uses the
                // current view.
                Projection projection = mMapInterface.getProjection();
                LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

                // recenter only when the selected marker is outside the visible region
                if (m != null && !bounds.contains(m.getPosition())) {
                    CLog.i(TAG, "re-centering map");
                    zoomToVehicleMarker(m);
                } else {
                    CLog.i(TAG, "not re-centering map");
                }
            }
        }

    }

    /*
     * Retarget map view so all known vehicles are visible
     */
    public void zoomToAllVehicles() {
        // Cleared so later updates stop re-centring on one vehicle after the user asks for the
        // overview.
        mLastSelectedVehicleTag = null;
        if (mMapInterface == null) {
            return;
        }

        if (mMBoxBounds!=null) {
            // mVisualPadding is the pixel margin kept between the bounds and the map edges.
            mMapInterface.animateCamera(CameraUpdateFactory.newLatLngBounds(mMBoxBounds, mVisualPadding));
        } else {

            // There's only a single vehicle/marker
            if (mMarkers.size() == 1) {
                Marker m = getLoneMarker();
                zoomToVehicleMarker(m);
            }
        }
    }

    /*
     * Retarget map view to a specific vehicle marker
     */
    public void zoomToVehicleMarker(Marker m) {

        if (m == null) {
            //no need to adjust map if there is no corresponding marker
            return;
        }

        LatLng ll = m.getPosition();
        if (mMapInterface!=null) { //verify if map is already added
            // Showing the centre button and bringing it to the front keeps it above the map once
            // the camera has moved to a vehicle.
            mCenterMapButton.setVisibility(View.VISIBLE);
            mCenterMapButton.bringToFront();
            CLog.i(TAG, "onShowMarker");

            LatLng currentLatLng = new LatLng(ll.latitude, ll.longitude);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(currentLatLng);
            // Pans to the marker in 250 ms while keeping the current zoom level.
            mMapInterface.animateCamera(cameraUpdate, 250, null);
        }
    }

    public class Subscriber {

        public Subscriber() {
        }

        @Subscribe
        public void onNetworkStateChanged(Device.NetworkState networkState) {
            CLog.i(TAG, "onNetworkStateChanged " + networkState);

            if (networkState == Device.NetworkState.CONNECTED) {
                // Removing any pending fetch first means a burst of connection events leads to a
                // single request one second after the last one.
                mHandler.removeCallbacks(mFetchRunnable);
                mHandler.postDelayed(mFetchRunnable, 1000);
            }
        }

        @Subscribe
        public void onVehiclesChanged(Vehicles vehicles) {
            CLog.i(TAG, "onVehiclesChanged " + vehicles);

            // A null or empty list keeps the previous map, which stays null until a non-empty list
            // arrives; if two vehicles share a tag MAC address, the later one wins.
            if (vehicles.vehicles != null && vehicles.vehicles.size() > 0) {
                mVehicles = new HashMap<>();
                for (Vehicle vehicle : vehicles.vehicles) {
                    mVehicles.put(vehicle.tagMacAddress, vehicle);
                }
            }

            // kick off vehicle locations call
            mHandler.post(mFetchRunnable);
        }

        @Subscribe
        public void onVehicleLocationsChanged(VehicleLocations location) {
            CLog.i(TAG, "onVehicleLocationsChanged " + location);
            // Set before resolve so every row and marker snippet ages against the same instant.
            mNow = new Date().getTime();
            mLoadingView.setVisibility(View.GONE);
            // On failure or missing data the method returns before rescheduling, so no further
            // periodic request is posted from here.
            if (!location.isSuccess) {
                showDialog(R.string.menu_track_my_vehicles, R.string.trackMyVehiclesNetworkError, false, false);
                return;
            }

            if (location.tags.size() == 0 || mVehicles == null) { //list of tagMacAddress is 0, or list of registered vehicles is null
                showDialog(R.string.menu_track_my_vehicles, R.string.trackMyVehiclesNoData, false, false);
                return;
            }

            mListView.setVisibility(View.VISIBLE);
            // With notify-on-change off, the list keeps showing the old rows until
            // notifyDataSetChanged below.
            mAdapter.clear();
            DisplayedVehicleLocation vehicleLocation;
            ArrayList<DisplayedVehicleLocation> list = new ArrayList<>();

            for (VehicleLocation vl : location.tags) {
                vehicleLocation = resolve(vl);
                if (vehicleLocation == null) {
                    CLog.w(TAG, "Could not resolve " + vl.tagMacAddress);
                    continue;
                }

                list.add(vehicleLocation);
            }

            // The map is rebuilt from the same resolved list that fills the adapter, so markers
            // and rows match.
            updateMap(list);
            mAdapter.addAll(list);
            mAdapter.notifyDataSetChanged();

            // set up a timer to get vehicle locations
            mHandler.removeCallbacks(mFetchRunnable);
            mHandler.postDelayed(mFetchRunnable, REFRESH_PERIOD);
        }
    }

    public Runnable mFetchRunnable = new Runnable() {
        @Override
        public void run() {
            // The check runs at execution time, so a fetch posted before onStop does nothing once
            // the activity is stopped.
            if (isActive) {
                CLog.i(TAG, "pullVehicleLocations");
                mModel.getVehicleTagsManager().pullVehicleLocations(Delay.NONE, null);
            } else {
                CLog.i(TAG, "finished pullVehicleLocations");
            }
        }
    };
}
