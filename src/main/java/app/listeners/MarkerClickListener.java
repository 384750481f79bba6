package app.listeners;

import com.talvario.ixviria.app.TrackMyVehiclesActivity;

import d.g.a.c.i.b_2;

public final class MarkerClickListener implements b_2.e_2 {
    public final TrackMyVehiclesActivity activity;

    @Override
    public final boolean a(d.g.a.c.i.i.b_2 marker) {
        activity.zoomToVehicleMarker(marker);
        // Returns false on every tap, after zooming to the tapped marker.
        return false;
    }

    public MarkerClickListener(TrackMyVehiclesActivity trackMyVehiclesActivity) {
        this.activity = trackMyVehiclesActivity;
    }
}
