/*
 * Map ready callback for the vehicle tracking screen. It stores the GoogleMap on the activity as
 * mMapInterface, then routes every marker tap on that map to a MarkerClickListener bound to the
 * same activity.
 */
package app.listeners;

import com.talvario.ixviria.app.TrackMyVehiclesActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class TrackMyVehiclesMapReadyListener implements OnMapReadyCallback {
    public final TrackMyVehiclesActivity activity;

    public TrackMyVehiclesMapReadyListener(TrackMyVehiclesActivity trackMyVehiclesActivity) {
        this.activity = trackMyVehiclesActivity;
    }

    @Override // com.google.android.gms.maps.OnMapReadyCallback
    public final void onMapReady(GoogleMap googleMap) {
        TrackMyVehiclesActivity trackMyVehiclesActivity = this.activity;
        trackMyVehiclesActivity.mMapInterface = googleMap;
        googleMap.setOnMarkerClickListener(new MarkerClickListener(trackMyVehiclesActivity));
    }
}
