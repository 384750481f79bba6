package app.listeners;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.ixviria.app.StaticMapTouchListener;
import com.talvario.ixviria.app.TripMarkerInfoWindowAdapter;
import com.talvario.ixviria.app.CenterMapTouchListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Every listener and camera update here is bound to the map passed to onMapReady.
 */
public final class LoadMapReadyCallback implements OnMapReadyCallback {

  public final TripDetailActivity.LoadMapTask mapTask;

  public LoadMapReadyCallback(TripDetailActivity.LoadMapTask mapTask) {
    this.mapTask = mapTask;
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Bring the transparent layer to the front and let it handle touches on the map.
    mapTask.activity.mTransparentLayer.bringToFront();
    mapTask.activity.mTransparentLayer.setOnTouchListener(new StaticMapTouchListener(mapTask, googleMap));

    // Draw markers on map
    if (mapTask.markers.size() > 0) {
      for (MarkerOptions m : mapTask.markers) {
        mapTask.activity.googleMapMarkers.add(googleMap.addMarker(m));
      }
    }

    boolean drawn = false;
    // Exactly four line slots are tried, so lines needs at least four entries; any success sets
    // drawn.
    for (int x = 0; x < 4; x++) {
      if (mapTask.activity.addLine(x, mapTask.lines[x], googleMap)) {
        drawn = true;
      }
    }

    // With no line drawn, the center button keeps its visibility and gestures stay enabled even
    // for scored trips.
    if (drawn) {
      // Hide the center button and bring the footer to the front.
      mapTask.activity.mCenterMapButton.setVisibility(View.GONE);
      mapTask.activity.mCenterMapButton.bringToFront();
      mapTask.activity.mFooterAnimated.bringToFront();

      // Disable map gestures if we're a scored trip.
      if (mapTask.activity.mIsScored) {
        mapTask.activity.disableGestures(googleMap);
      }
    }

    // Set next click listeners
    mapTask.activity.mNextMarkerLeft.setOnClickListener(new PrevIssueClickListener(mapTask, googleMap));
    mapTask.activity.mNextMarkerRight.setOnClickListener(new NextIssueClickListener(mapTask, googleMap));

    // Register map listeners
    googleMap.setOnMarkerClickListener(new MapMarkerClickListener(mapTask, googleMap));
    googleMap.setOnMapClickListener(EmptyMapCallback.instance);
    TripMarkerInfoWindowAdapter mapCallback = new TripMarkerInfoWindowAdapter(mapTask);
    googleMap.setInfoWindowAdapter(mapCallback);

    // Add touch listener for the center button
    mapTask.activity.mCenterMapButton.setOnTouchListener(new CenterMapTouchListener(mapTask));

    // Without measured footer and summary heights, fit the bounds into the screen minus padding.
    // Otherwise fit them between the summary and the footer, then shift the bounds vertically
    // in screen coordinates and fit the camera again.
    if (mapTask.activity.mFooterAnimated.getHeight() == 0 || mapTask.activity.mMapTripSummaryContainer.getHeight() == 0) {
      double mpixel = mapTask.activity.getResources().getDimensionPixelSize(R.dimen.map_minimum_side_padding);
      LatLngBounds l = mapTask.latLngBounds;
      double dmapWidth = (double)mapTask.activity.mWidth;
      // At least one height is 0 here; the other is still subtracted twice. Example: a 1080x1920
      // view, both heights 0 and padding 48 give 888 by 1728.
      double dmapHeight = (double)mapTask.activity.mHeight - (double)mapTask.activity.mFooterAnimated.getHeight() * 2.0 - (double)mapTask.activity.mMapTripSummaryContainer.getHeight() * 2.0;
      googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(l, (int)(dmapWidth - mpixel * 4D), (int)(dmapHeight - mpixel * 4D), 0));
    } else {
      // Vertical gap between the summary bottom and the footer top. For example, a summary bottom
      // of 500 and a footer top of 1600 give 1100.
      int paddingForStartImage = mapTask.activity.mFooterAnimated.getTop() - mapTask.activity.mMapTripSummaryContainer.getBottom();
      googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapTask.latLngBounds, mapTask.activity.mFooterAnimated.getWidth(), paddingForStartImage, 0));

      // Shift the camera.
      int shift = mapTask.activity.mMapView.getView().getHeight() / 2 - paddingForStartImage / 2 - mapTask.activity.mMapTripSummaryContainer.getBottom();
      LatLng topLatLng = googleMap.getProjection().fromScreenLocation(new Point(googleMap.getProjection().toScreenLocation(mapTask.latLngBounds.northeast).x, googleMap.getProjection().toScreenLocation(mapTask.latLngBounds.northeast).y + shift));
      LatLng bottomLatLng = googleMap.getProjection().fromScreenLocation(new Point(googleMap.getProjection().toScreenLocation(mapTask.latLngBounds.southwest).x, googleMap.getProjection().toScreenLocation(mapTask.latLngBounds.southwest).y + shift));
      Bitmap startMarker = mapTask.activity.getCenteredIcon(R.drawable.map_marker_start);
      // The second fit uses the shifted box, with the centered start icon's height as the last
      // argument instead of 0.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(bottomLatLng, topLatLng), mapTask.activity.mFooterAnimated.getWidth(), paddingForStartImage, startMarker.getHeight()));
    }
  }

}
