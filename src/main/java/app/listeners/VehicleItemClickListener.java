/*
 * Click listener for one row of the vehicle location list. It marks the row's vehicle as the
 * activity's last selected one and zooms the map to its marker.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TrackMyVehiclesActivity;

public final class VehicleItemClickListener implements View.OnClickListener {
    public final TrackMyVehiclesActivity.VehicleLocationAdapter adapter;
    public final TrackMyVehiclesActivity.DisplayedVehicleLocation vehicle;

    @Override
    public final void onClick(View view) {
        // The adapter is built with the activity as its context.
        TrackMyVehiclesActivity activity = (TrackMyVehiclesActivity) adapter.getContext();
        // The tag MAC address is stored as the selection and is also the key into mMarkers, so
        // markers must be keyed by that address. A missing key hands null to zoomToVehicleMarker.
        String tag = activity.mLastSelectedVehicleTag = vehicle.tagMacAddress;
        activity.zoomToVehicleMarker(activity.mMarkers.get(tag));
    }

    public VehicleItemClickListener(TrackMyVehiclesActivity.VehicleLocationAdapter vehicleLocationAdapter, TrackMyVehiclesActivity.DisplayedVehicleLocation displayedVehicleLocation) {
        this.adapter = vehicleLocationAdapter;
        this.vehicle = displayedVehicleLocation;
    }
}
