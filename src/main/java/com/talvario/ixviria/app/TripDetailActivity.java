package com.talvario.ixviria.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;
import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.ixviria.types.groups.TripLabel;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.MapEvent;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapFeedbackMarker;
import com.talvario.sdk.types.MapPrimaryLineType;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.listeners.BackwardTripsClickListener;
import app.listeners.DisplayIssueTimeComparator;
import app.listeners.ForwardClickListener;
import app.listeners.LoadMapReadyCallback;
import app.listeners.MapFooterClickAnalytics;
import app.listeners.MapGesturesEnabler;
import app.listeners.StopInteractiveClickListener;
import app.listeners.TripChangeTransportListener;
import app.listeners.TripDetailLayoutListener;
import app.listeners.TripDetailMapReadyListener;
import app.listeners.TripMapLoadListener;
import app.listeners.TripMapReadyCallback;
import app.listeners.TripScoreSummaryClickAnalytics;
import app.listeners.TripSummaryTouchListener;

/**
 * One trip on a map: the trip row at the top (filled by the trip adapter), the route with its start
 * and end markers, the score, and a footer that steps through the trip's issues (its driving
 * events) in interactive mode; a tap on the issue shown explains that kind of event. Opened with
 * the trip under the "processedTripSummary" extra; swiping or the arrows move to the trip before
 * or after it in the cached trip list. A scored trip's map and events are fetched once and stored.
 */
public class TripDetailActivity extends AppModelActivity {
    public static final String TAG = "TripDetailActivity";
    public static final String EXTRA_TRIP = "processedTripSummary";

    /* Lookup tables used by the enum switches of this activity and StaticMapTouchListener. */
    /**
     * Each table maps an enum ordinal to a case number; slots left at 0 match no case, so a switch
     * on an unlisted constant runs no branch.
     */
    public static final int[] TRIP_STATE_CASES = new int[TripState.values().length];
    public static final int[] MAP_EVENT_TYPE_CASES = new int[MapEventType.values().length];
    /**
     * Sizes follow values().length, so any constant not listed below gets a 0 slot, not an index
     * error.
     */
    public static final int[] MAP_PRIMARY_LINE_TYPE_CASES = new int[MapPrimaryLineType.values().length];

    static {
        // If a constant is missing from the enum at runtime, NoSuchFieldError is caught here; that
        // slot stays 0 and the remaining entries still load.
        try {
            // These numbers must match the switch labels; in StaticMapTouchListener's switch, 2 and 3 share the
            // not-scored branch.
            TRIP_STATE_CASES[TripState.RECORDING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            TRIP_STATE_CASES[TripState.WAITING_FOR_UPLOAD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            TRIP_STATE_CASES[TripState.WAITING_FOR_RESULTS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            TRIP_STATE_CASES[TripState.COMPLETE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_EVENT_TYPE_CASES[MapEventType.HARD_ACCEL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_EVENT_TYPE_CASES[MapEventType.HARD_BRAKE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_EVENT_TYPE_CASES[MapEventType.HARD_TURN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_EVENT_TYPE_CASES[MapEventType.SPEEDING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_EVENT_TYPE_CASES[MapEventType.PHONE_MOVED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_PRIMARY_LINE_TYPE_CASES[MapPrimaryLineType.SPEEDING_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_PRIMARY_LINE_TYPE_CASES[MapPrimaryLineType.SPEEDING_MEDIUM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_PRIMARY_LINE_TYPE_CASES[MapPrimaryLineType.SPEEDING_HIGH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            MAP_PRIMARY_LINE_TYPE_CASES[MapPrimaryLineType.ESTIMATED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }

    public Model mModel;
    public MarketingMaterialsManager mMarketing;
    public ProcessedTripSummary mProcessedTripSummary;
    public TripAdapter mTripAdapter;
    /** The trip row the adapter filled, and the layout it sits in. */
    public View mTripSummary;
    public ViewGroup mMainLayout;
    public SupportMapFragment mMapView;
    /** Lies over the map and takes the first tap, which starts interactive mode. */
    public View mTransparentLayer;
    public View mCenterMapButton;
    public View mFooterAnimated;
    public View mMapTripSummaryContainer;
    public View mDriveEventInfoContainer;
    public TextView mEventName;
    public TextView mEventNumber;
    public View mNextMarkerLeft;
    public View mNextMarkerRight;
    public View mCategoryRatingContainer;
    public boolean mIsInteractiveMode = false;
    public boolean mIsScored = false;
    public boolean mIsForeground = false;
    /** Size of the map area, kept by TripDetailLayoutListener. */
    public int mWidth;
    public int mHeight;
    public int perfectTextColor;
    public int pointDeductedTextColor;
    /** The marker whose info window was built last; the feedback dialog reads its title and text. */
    public Marker currentMarker;
    public MapFeedbackMarker mapFeedbackMarker;
    public DisplayIssue mLastIssueShown;
    public List<Marker> googleMapMarkers = new ArrayList<>();
    public AsyncTask loadMapTask;
    /** Cached trips, newest first, for moving to the previous or next trip. */
    public List<ProcessedTripSummary> mTrips = new ArrayList<>();
    public final Subscriber mSubscriber = new Subscriber();

    public int getContentView() {
        return R.layout.activity_trip_detail;
    }

    public TripAdapter getTripAdapter() {
        return new TripAdapter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        mModel = getModel();
        mMarketing = MarketingMaterialsManager.get(this);
        mTripAdapter = getTripAdapter();
        perfectTextColor = ContextCompat.getColor(this, R.color.trip_score_high_text_color);
        pointDeductedTextColor = ContextCompat.getColor(this, R.color.trip_score_low_text_color);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mMainLayout = findViewById(R.id.main_folder);
        mTransparentLayer = findViewById(R.id.transparent_overlay);
        mCenterMapButton = findViewById(R.id.centerMapButton);
        mFooterAnimated = findViewById(R.id.mapFooterAnimated);
        mMapTripSummaryContainer = findViewById(R.id.mapTripSummaryContainer);
        mDriveEventInfoContainer = findViewById(R.id.driveEventInfoContainer);
        mEventName = findViewById(R.id.eventName);
        mEventNumber = findViewById(R.id.eventNumber);
        mNextMarkerLeft = findViewById(R.id.nextMarkerLeft);
        mNextMarkerRight = findViewById(R.id.nextMarkerRight);
        mCategoryRatingContainer = findViewById(R.id.categoryRatingContainer);

        findViewById(R.id.mapNavigationLeft).setOnClickListener(new BackwardTripsClickListener(this));
        findViewById(R.id.mapNavigationRight).setOnClickListener(new ForwardClickListener(this));
        findViewById(R.id.close_button).setOnClickListener(new StopInteractiveClickListener(this));
        mFooterAnimated.setOnClickListener(MapFooterClickAnalytics.instance);
        mEventName.setOnClickListener(v -> showEventExplanation());
        mTransparentLayer.getViewTreeObserver().addOnGlobalLayoutListener(new TripDetailLayoutListener(this));

        mMapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (mMapView == null) {
            mMapView = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.map_container, mMapView).commitNow();
        }

        mProcessedTripSummary = getIntent().getParcelableExtra(EXTRA_TRIP);
        if (mProcessedTripSummary == null) {
            CLog.e(TAG, "no trip to show");
            finish();
        }
    }

    /** The trip is shown once subclasses have found their own views in onCreate. */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mProcessedTripSummary != null) {
            showTrip(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;
        BusProvider.getInstance().register(mSubscriber);
        // The cached list is posted back to the subscriber; it is what the arrows move through.
        mModel.getTripManager().loadTripList();
    }

    @Override
    public void onPause() {
        mIsForeground = false;
        BusProvider.getInstance().unregister(mSubscriber);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (loadMapTask != null) {
            loadMapTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareEnabled()) {
            getMenuInflater().inflate(R.menu.menu_share, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_share) {
            // The snapshot callback draws the toolbar and overlays over the map and shares it.
            mMapView.getMapAsync(new TripMapReadyCallback(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows mProcessedTripSummary: fills the trip row and, when isRealTime, clears the map and
     * loads the trip onto it. Returns the trip shown.
     */
    public ProcessedTripSummary showTrip(boolean isRealTime) {
        ProcessedTripSummary pts = mProcessedTripSummary;
        mIsScored = pts.tripState == TripState.COMPLETE && pts.score >= 0;
        View row = mTripAdapter.fillView(pts, mTripSummary, mMainLayout, true, false);
        if (row != mTripSummary) {
            mMainLayout.removeAllViews();
            mMainLayout.addView(row);
            mTripSummary = row;
        }
        mTripSummary.setOnClickListener(TripScoreSummaryClickAnalytics.instance);
        mTripSummary.setOnTouchListener(TripSummaryTouchListener.instance);
        View label = mTripSummary.findViewById(R.id.driveLabelImageView);
        if (label != null) {
            label.setOnClickListener(new TripChangeTransportListener(this, pts));
        }
        // The vehicle line carries the business or personal label, so it is where the label is set.
        View vehicleName = mTripSummary.findViewById(R.id.driveVehicleName);
        if (vehicleName != null && getResources().getBoolean(R.bool.enableBusinessPrivateLabels)) {
            vehicleName.setOnClickListener(v -> showBusinessModeDialog(pts));
        }
        setScore();
        updatePersonalInfo();
        if (isRealTime) {
            stopInteractiveMode();
            mMapView.getMapAsync(new TripMapLoadListener(this, pts));
            // A scored trip's events come with its map, fetched once; the map is drawn again when
            // it arrives (Subscriber.onTripMap).
            if (mIsScored && new MapDataReader(this).getScoredDrive(pts.driveId) == null) {
                mModel.getTripManager().pullTripMap(pts.driveId, Delay.OK, null);
            }
        }
        return pts;
    }

    /**
     * Shows the score of a scored trip in the map footer, out of 100 (87.9 shows as 87); an
     * unscored trip shows none. Layouts without the footer score keep it in the trip row, or show
     * it their own way (AvisTripDetailActivity).
     */
    public void setScore() {
        TextView scoreView = findViewById(R.id.tripDetailScore);
        if (scoreView == null) {
            return;
        }
        if (mIsScored) {
            scoreView.setText(getString(R.string.from_100, (int) mProcessedTripSummary.score));
            scoreView.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.GONE);
        }
    }

    /** Opens the explanation of the kind of event shown last; with none shown there is nothing to explain. */
    public void showEventExplanation() {
        if (mLastIssueShown != null) {
            startActivity(TripEventActivity.getIntent(this, mLastIssueShown.eventType));
        }
    }

    /** The marker title of an event of this type. */
    public String getEventTitle(MapEventType type) {
        switch (MAP_EVENT_TYPE_CASES[type.ordinal()]) {
            case 1:
                return getString(R.string.acceleration_incident);
            case 2:
                return getString(R.string.braking_incident);
            case 3:
                return getString(R.string.concering_incident);
            case 4:
                return getString(R.string.speeding_incdent);
            case 5:
                return getString(R.string.cellphone_use);
            default:
                return type.name();
        }
    }

    /** Shows whether the trip is labelled business or personal, in layouts that have the row. */
    public void updatePersonalInfo() {
        TextView tripType = findViewById(R.id.trip_type_value);
        View container = findViewById(R.id.trip_type_container);
        if (tripType == null || container == null) {
            return;
        }
        TripLabel tripLabel = mModel.getTripManager().getDriveLabel(mProcessedTripSummary.driveId);
        if (tripLabel != null && tripLabel.business != null) {
            tripType.setText(tripLabel.business ? R.string.business : R.string.personal);
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /** Moves to the trip before this one (older). */
    public void onSwipeLeft() {
        showTripAt(indexOfShownTrip() + 1);
    }

    /** Moves to the trip after this one (newer). */
    public void onSwipeRight() {
        showTripAt(indexOfShownTrip() - 1);
    }

    private int indexOfShownTrip() {
        for (int i = 0; i < mTrips.size(); i++) {
            if (mTrips.get(i).driveId.equals(mProcessedTripSummary.driveId)) {
                return i;
            }
        }
        return -1;
    }

    /** Trips out of the list, and trips still recording, are not shown. */
    private void showTripAt(int index) {
        if (indexOfShownTrip() < 0 || index < 0 || index >= mTrips.size()) {
            return;
        }
        ProcessedTripSummary trip = mTrips.get(index);
        if (trip.tripState == TripState.RECORDING) {
            return;
        }
        mProcessedTripSummary = trip;
        showTrip(true);
    }

    /** Turns the map gestures back on after delayMillis, so the tap that started this is not one. */
    public void enableGestures(long delayMillis) {
        mTransparentLayer.postDelayed(() -> mMapView.getMapAsync(MapGesturesEnabler.INSTANCE), delayMillis);
    }

    public void disableGestures(GoogleMap googleMap) {
        googleMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /** The map takes touches and the event footer shows; the trip row moves out of the way. */
    public void startInteractiveMode() {
        mIsInteractiveMode = true;
        mTransparentLayer.setVisibility(View.GONE);
        mMapTripSummaryContainer.setVisibility(View.GONE);
        mDriveEventInfoContainer.setVisibility(View.VISIBLE);
    }

    /** Back to the static map with the trip row over it. */
    public void stopInteractiveMode() {
        mIsInteractiveMode = false;
        mTransparentLayer.setVisibility(View.VISIBLE);
        mTransparentLayer.bringToFront();
        mMapTripSummaryContainer.setVisibility(View.VISIBLE);
        mMapTripSummaryContainer.bringToFront();
        mDriveEventInfoContainer.setVisibility(View.GONE);
        mCenterMapButton.setVisibility(View.GONE);
        if (mMapView != null && mMapView.getView() != null) {
            mMapView.getMapAsync(this::disableGestures);
        }
    }

    /**
     * Draws line slot index on the map. Returns whether there was a line to draw (at least two
     * points).
     */
    public boolean addLine(int index, PolylineOptions line, GoogleMap googleMap) {
        if (line == null || line.getPoints().size() < 2) {
            return false;
        }
        CLog.v(TAG, "addLine " + index + " with " + line.getPoints().size() + " points");
        googleMap.addPolyline(line);
        return true;
    }

    public Bitmap getCenteredIcon(int drawableId) {
        return BitmapFactory.decodeResource(getResources(), drawableId);
    }

    public void setVisibleCoordinateBounds(LatLngBounds bounds) {
        if (bounds == null) {
            return;
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.map_minimum_side_padding);
        mMapView.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding)));
        mCenterMapButton.setVisibility(View.GONE);
    }

    /** Feedback is about the issue shown last; with none shown there is nothing to report on. */
    public void showFeedbackDialog() {
        if (mLastIssueShown == null) {
            CLog.w(TAG, "showFeedbackDialog: no issue shown");
            return;
        }
        TripDetailFeedbackDialog.newInstance(mLastIssueShown.eventType, this)
                .show(getSupportFragmentManager(), TripDetailFeedbackDialog.TAG);
    }

    /**
     * Sends the feedback with the map's camera and the marker it is about once the map is at hand:
     * the listener takes the first stored marker, so the tapped one goes first.
     */
    public void collectAndSendFeedbackData(String comment, String expectedSpeedLimit) {
        googleMapMarkers.remove(currentMarker);
        googleMapMarkers.add(0, currentMarker);
        mMapView.getMapAsync(new TripDetailMapReadyListener(this, expectedSpeedLimit, comment));
    }

    /** Asks whether the trip was business or personal, with a note; the answer is saved on OK. */
    public void showBusinessModeDialog(ProcessedTripSummary trip) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_trip_business_mode, null);
        RadioGroup modeGroup = view.findViewById(R.id.tripBusinessRadioGroup);
        EditText noteInput = view.findViewById(R.id.tripBusinessNote);
        TripLabel tripLabel = mModel.getTripManager().getDriveLabel(trip.driveId);
        if (tripLabel != null && tripLabel.business != null) {
            modeGroup.check(tripLabel.business ? R.id.tripBusinessRadioBusiness : R.id.tripBusinessRadioPersonal);
            noteInput.setText(tripLabel.businessNote);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.trip_detail_business_mode_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new BusinessModeDialogShowListener(this, noteInput, trip, modeGroup, dialog));
        dialog.show();
    }

    /**
     * One event on the trip map: its marker, when it happened, its type and the points it cost
     * (-1.0 when not known).
     */
    public static class DisplayIssue {
        public Marker marker;
        public long ts;
        public MapEventType eventType;
        public double penalty = -1.0;

        public DisplayIssue(Marker marker, long ts, MapEventType eventType, double penalty) {
            this.marker = marker;
            this.ts = ts;
            this.eventType = eventType;
            this.penalty = penalty;
        }
    }

    /**
     * Builds what the map shows for one trip off the main thread (route line from the stored map
     * data, start and end markers, bounds), then puts it on the map through LoadMapReadyCallback.
     */
    public class LoadMapTask extends AsyncTask<Void, Void, Boolean> {
        public final TripDetailActivity activity = TripDetailActivity.this;
        public final ProcessedTripSummary trip;
        /** Issues in time order; the footer arrows step through them. */
        public final List<DisplayIssue> issues = new ArrayList<>();
        public final List<DisplayIssue> allSpeedingDistractionMarkers = new ArrayList<>();
        public final List<MarkerOptions> markers = new ArrayList<>();
        /** The event of each marker, null for the start and end markers. */
        public final List<MapEvent> markerEvents = new ArrayList<>();
        /** Line slots: 0 the route, 1 to 3 speeding low, medium and high. */
        public final PolylineOptions[] lines = new PolylineOptions[4];
        public LatLngBounds latLngBounds;
        public int mDisplayIssueIndex = 0;

        public LoadMapTask(ProcessedTripSummary trip) {
            this.trip = trip;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            PolylineOptions route = new PolylineOptions();
            boolean hasPosition = false;
            // The stored route of the scored trip, else of the trip waiting for its score.
            MapDataReader reader = new MapDataReader(TripDetailActivity.this);
            List<com.talvario.sdk.types.LatLng> points = null;
            MapScoredTrip scored = reader.getScoredDrive(trip.driveId);
            if (scored != null) {
                points = scored.points;
                addEventMarkers(scored.events, bounds);
                hasPosition = scored.events != null && !scored.events.isEmpty();
            } else {
                MapUnscoredTrip pending = reader.getPendingDrive(trip.driveId);
                if (pending != null) {
                    points = pending.points;
                }
            }
            boolean hasRoute = points != null && !points.isEmpty();
            if (hasRoute) {
                for (com.talvario.sdk.types.LatLng point : points) {
                    LatLng position = new LatLng(point.lat, point.lng);
                    route.add(position);
                    bounds.include(position);
                }
                hasPosition = true;
            }
            // Without a stored route the line runs straight from start to end.
            if (trip.start != null) {
                LatLng start = new LatLng(trip.start.lat, trip.start.lon);
                markers.add(new MarkerOptions().position(start).title(getString(R.string.mapTripStart)));
                markerEvents.add(null);
                if (!hasRoute) {
                    route.add(start);
                }
                bounds.include(start);
                hasPosition = true;
            }
            if (trip.end != null) {
                LatLng end = new LatLng(trip.end.lat, trip.end.lon);
                markers.add(new MarkerOptions().position(end).title(getString(R.string.mapTripEnd)));
                markerEvents.add(null);
                if (!hasRoute) {
                    route.add(end);
                }
                bounds.include(end);
                hasPosition = true;
            }
            lines[0] = route;
            if (hasPosition) {
                latLngBounds = bounds.build();
            }
            return hasPosition;
        }

        /** A marker for each event, titled by its type, with the points it cost when known. */
        private void addEventMarkers(List<MapEvent> events, LatLngBounds.Builder bounds) {
            if (events == null) {
                return;
            }
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (trip.tz != null) {
                time.setTimeZone(trip.tz);
            }
            for (MapEvent event : events) {
                if (event.type == null) {
                    continue;
                }
                LatLng position = new LatLng(event.lat, event.lng);
                String snippet = event.ts == null ? "" : time.format(event.ts);
                if (event.penalty > 0) {
                    snippet = snippet + " " + getString(R.string.drive_points_deducted, (int) Math.round(event.penalty));
                }
                markers.add(new MarkerOptions().position(position).title(getEventTitle(event.type)).snippet(snippet.trim()));
                markerEvents.add(event);
                bounds.include(position);
            }
        }

        /** After the markers are on the map: each event marker becomes an issue, in time order. */
        private void addIssues() {
            issues.clear();
            for (int i = 0; i < markerEvents.size() && i < googleMapMarkers.size(); i++) {
                MapEvent event = markerEvents.get(i);
                if (event != null) {
                    issues.add(new DisplayIssue(googleMapMarkers.get(i), event.ts == null ? 0L : event.ts.getTime(), event.type, event.penalty));
                }
            }
            Collections.sort(issues, (Comparator) DisplayIssueTimeComparator.INSTANCE);
            mDisplayIssueIndex = 0;
        }

        @Override
        protected void onPostExecute(Boolean hasPosition) {
            if (isCancelled() || isFinishing()) {
                return;
            }
            if (!hasPosition) {
                CLog.w(TAG, "trip " + trip.driveId + " has no position to show");
                return;
            }
            mMapView.getMapAsync(googleMap -> {
                // Drawn again when the trip's map arrives, so what was drawn before goes first.
                googleMap.clear();
                googleMapMarkers.clear();
                new LoadMapReadyCallback(this).onMapReady(googleMap);
                addIssues();
            });
        }

        public void showIssue(DisplayIssue issue) {
            mLastIssueShown = issue;
            mDisplayIssueIndex = Math.max(0, issues.indexOf(issue));
            mEventName.setText(issue.marker.getTitle());
            mEventNumber.setText(getString(R.string.trip_detail_issue_number, mDisplayIssueIndex + 1, issues.size()));
            issue.marker.showInfoWindow();
        }

        public void zoomToIssue(DisplayIssue issue, GoogleMap googleMap) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(issue.marker.getPosition()));
        }

        public boolean isMarkerEquals(Marker first, Marker second) {
            return first != null && second != null && first.getId().equals(second.getId());
        }

        /** The arrows wrap around: after the last issue comes the first. */
        public void showNextIssue(GoogleMap googleMap) {
            stepIssue(1, googleMap);
        }

        public void showPrevIssue(GoogleMap googleMap) {
            stepIssue(-1, googleMap);
        }

        private void stepIssue(int step, GoogleMap googleMap) {
            if (issues.isEmpty()) {
                return;
            }
            mDisplayIssueIndex = (mDisplayIssueIndex + step + issues.size()) % issues.size();
            DisplayIssue issue = issues.get(mDisplayIssueIndex);
            showIssue(issue);
            zoomToIssue(issue, googleMap);
            mCenterMapButton.setVisibility(View.VISIBLE);
        }
    }

    /** Keeps the cached trip list (newest first) for the previous and next arrows. */
    public class Subscriber {
        @Subscribe
        public void onTripList(TripList tripList) {
            List<ProcessedTripSummary> trips = new ArrayList<>(tripList.trips);
            Collections.sort(trips, (a, b) -> Long.compare(startMillis(b), startMillis(a)));
            mTrips = trips;
        }

        /** The shown trip's map has arrived: draw the trip again with its events. */
        @Subscribe
        public void onTripMap(MapScoredTrip map) {
            if (map.isSuccess && mProcessedTripSummary != null && mProcessedTripSummary.driveId.equals(map.driveId)) {
                mMapView.getMapAsync(new TripMapLoadListener(TripDetailActivity.this, mProcessedTripSummary));
            }
        }
    }

    private static long startMillis(ProcessedTripSummary trip) {
        return trip.start != null && trip.start.ts != null ? trip.start.ts.getTime() : 0L;
    }
}
