/*
 * Vehicle list callback for the tag link fragment. It turns phoneSensorEnabled off when no vehicle
 * has a tag MAC address; if at least one vehicle has one, it returns without touching the flag.
 */
package app.ixviria.screens;

import android.text.TextUtils;

import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

public final class VehiclesCallback implements Callback {

    public final VehicleTagLinkFragment fragment;

    public VehiclesCallback(VehicleTagLinkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void post(final Object o) {
        VehicleTagLinkFragment fragment = this.fragment;
        final Vehicles vehicles = (Vehicles) o;
        // The outer loop runs only once. The first vehicle with a non-empty tagMacAddress returns
        // at once; an empty list or all-empty addresses fall through to disable the phone sensor.
        while (true) {
            for (final Vehicle vehicle : vehicles.vehicles) {
                if (TextUtils.isEmpty(vehicle.tagMacAddress)) {
                    continue;
                }
                return;
            }
            fragment.phoneSensorEnabled = false;
            return;
        }
    }
}
