package app.listeners;

import com.talvario.ixviria.app.TrackMyVehiclesActivity;

import d.g.a.c.i.b_2;

public final class TrackMyVehiclesMapReadyListener implements d.g.a.c.i.e_2 {
    public final TrackMyVehiclesActivity activity;

    public TrackMyVehiclesMapReadyListener(TrackMyVehiclesActivity trackMyVehiclesActivity) {
        this.activity = trackMyVehiclesActivity;
    }

    @Override // d.g.a.c.i.e_2
    public final void onMapReady(b_2 googleMap) {
        TrackMyVehiclesActivity trackMyVehiclesActivity = this.activity;
        // The map is stored before the marker listener is attached, so mMapInterface is set when
        // any marker tap arrives.
        trackMyVehiclesActivity.mMapInterface = googleMap;
        googleMap.g(new MarkerClickListener(trackMyVehiclesActivity));
    }
}
