/*
 * Opens the link-tag scan screen for one vehicle and tag when a view is tapped.
 */
package view.listeners;

import android.content.Context;
import android.view.View;

import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.types.Vehicle;

public final class LinkTagScanClickListener implements View.OnClickListener {
    public final String tag;
    public final Vehicle vehicle;
    public final Context context;

    public LinkTagScanClickListener(Context context, Vehicle vehicle, String tag) {
        this.context = context;
        this.vehicle = vehicle;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        // The context given at construction must be a DwApp activity, or this cast throws at click
        // time.
        DwApp activity = (DwApp) this.context;
        Vehicle vehicle = this.vehicle;
        String tag = this.tag;
        // Only the vehicle's shortVehicleId is passed on, together with the stored tag.
        activity.openLinkTagScanFragment(vehicle.shortVehicleId, tag);
    }
}
