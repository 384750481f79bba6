/*
 * Touch listener that resets the tracking map to show every vehicle.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.ixviria.app.TrackMyVehiclesActivity;

public final class TrackMyVehiclesTouchListener implements View.OnTouchListener {
    public final TrackMyVehiclesActivity activity;

    public TrackMyVehiclesTouchListener(TrackMyVehiclesActivity trackMyVehiclesActivity) {
        this.activity = trackMyVehiclesActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        TrackMyVehiclesActivity trackMyVehiclesActivity = this.activity;
        trackMyVehiclesActivity.mLastSelectedVehicleTag = null;
        trackMyVehiclesActivity.zoomToAllVehicles();
        trackMyVehiclesActivity.mCenterMapButton.setVisibility(View.GONE);
        return true;
    }
}
