package view.listeners;

import android.content.Context;
import android.view.View;

import com.talvario.ixviria.app.TabActivity;
import com.talvario.ixviria.app.VehicleDetailFragment;
import com.talvario.sdk.types.Vehicle;

/**
 * Opens the detail screen for one vehicle when a view is tapped. The context must be a
 * TabActivity. A new VehicleDetailFragment for the vehicle is shown under that fragment's TAG.
 */
public final class VehicleDetailClickListener implements View.OnClickListener {
    public final Vehicle vehicle;
    public final Context context;

    public VehicleDetailClickListener(Context context, Vehicle vehicle) {
        this.context = context;
        this.vehicle = vehicle;
    }

    @Override
    public void onClick(View v) {
        // The cast throws at click time if the context is any other kind of activity.
        TabActivity activity = (TabActivity) this.context;
        Vehicle vehicle = this.vehicle;
        activity.showFragment(VehicleDetailFragment.TAG, VehicleDetailFragment.newInstance(vehicle));
    }
}
