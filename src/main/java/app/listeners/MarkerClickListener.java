/*
 * Map marker click listener that zooms the vehicle tracking activity to the tapped marker.
 */
package app.listeners;

import com.talvario.ixviria.app.TrackMyVehiclesActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public final class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    public final TrackMyVehiclesActivity activity;

    @Override
    public final boolean onMarkerClick(Marker marker) {
        activity.zoomToVehicleMarker(marker);
        // Returning false lets the map also run its default marker behaviour, which moves the
        // camera to the marker and opens its info window.
        return false;
    }

    public MarkerClickListener(TrackMyVehiclesActivity trackMyVehiclesActivity) {
        this.activity = trackMyVehiclesActivity;
    }
}
